package com.altatix.diagram.classes

import com.altatix.client.response.ClassDiagram

/** Class diagrams drawn from the code index. */
interface ClassDiagramManager {
    /** The types of [path] ("" = the whole folder), or those around the type [focus]; null when no folder is open or [focus] is unknown. */
    suspend fun diagram(path: String, focus: String?): ClassDiagram?
}
