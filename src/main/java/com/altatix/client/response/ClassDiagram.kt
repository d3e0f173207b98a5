package com.altatix.client.response

/**
 * A class diagram of [scope] (a folder or file, "" for the whole folder), or of the types around [focus]
 * (a type id): its types, their relations and the design patterns they show. [omitted] less connected
 * types are not drawn; [skippedFiles] files were not read.
 */
data class ClassDiagram(
    val scope: String,
    val focus: String?,
    val classes: List<ClassDiagramClass>,
    val relations: List<ClassDiagramRelation>,
    val patterns: List<ClassDiagramPattern>,
    val omitted: Int,
    val skippedFiles: Int,
)

/** A drawn type; [external] when it is declared outside the scope. */
data class ClassDiagramClass(
    val id: String,
    val name: String,
    val kind: String,
    val file: String,
    val line: Int,
    val external: Boolean,
    val members: List<ClassDiagramMember>,
)

/** A member, with its UML visibility mark ("+", "-", "#", "~"). */
data class ClassDiagramMember(val visibility: String, val signature: String)

/** [from] extends / implements / has / creates / uses [to] (class ids). */
data class ClassDiagramRelation(val kind: String, val from: String, val to: String)

/** A design pattern found, why, and the role of each class in it (class id → role). */
data class ClassDiagramPattern(val name: String, val evidence: String, val roles: Map<String, String>)
