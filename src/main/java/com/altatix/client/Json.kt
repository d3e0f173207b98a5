package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The one JSON mapper of the app: Jackson 3 with the Kotlin module, compact output. */
object Json {
    val mapper: JsonMapper = jacksonMapperBuilder().build()

    /** [value] as compact JSON. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
