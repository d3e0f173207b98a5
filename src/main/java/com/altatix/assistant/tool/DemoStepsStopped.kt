package com.altatix.assistant.tool

import com.altatix.client.response.DemoSceneFailure

/**
 * The studio gave up a set of scene steps partway and said why.
 */
class DemoStepsStopped(val failure: DemoSceneFailure) : RuntimeException(failure.problem)
