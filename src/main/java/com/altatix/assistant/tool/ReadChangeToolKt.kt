package com.altatix.assistant.tool

private val TYPE_KINDS = setOf("class", "struct", "interface", "enum", "object", "module", "namespace", "extension")
