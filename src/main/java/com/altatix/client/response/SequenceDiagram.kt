package com.altatix.client.response

/** A sequence diagram the model drew, kept to the messages that match code; [dropped] did not. */
data class SequenceDiagram(
    val title: String,
    val lanes: List<SequenceLane>,
    val frames: List<SequenceFrame>,
    val messages: List<SequenceMessage>,
    val dropped: Int,
)

/** A participant: a class, a system (database, queue, service) or an actor. */
data class SequenceLane(val id: String, val name: String, val kind: String)

/** An alt / loop / opt frame around messages [from]..[to] (indexes into the messages). */
data class SequenceFrame(val kind: String, val label: String, val from: Int, val to: Int)

/** A call from lane [from] to lane [to] at [file]:[line], inside the indexed function [function]; [calls] is the called function when indexed. */
data class SequenceMessage(
    val from: String,
    val to: String,
    val label: String,
    val file: String,
    val line: Int,
    val function: String,
    val calls: String?,
)
