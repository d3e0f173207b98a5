package com.altatix.assistant.agent

import com.altatix.ai.agent.AgentTool
import com.altatix.assistant.chat.Prompts
import com.altatix.assistant.memory.ChatMemory
import com.altatix.assistant.tool.CreateFileTool
import com.altatix.assistant.tool.EditFileTool
import com.altatix.assistant.tool.FileTool
import com.altatix.assistant.tool.ForgetTool
import com.altatix.assistant.tool.ReadChangeTool
import com.altatix.assistant.tool.RememberTool
import com.altatix.assistant.tool.ShowActivityDiagramTool
import com.altatix.assistant.tool.ShowCallPathTool
import com.altatix.assistant.tool.ShowClassDiagramTool
import com.altatix.assistant.tool.ShowCodeTool
import com.altatix.assistant.tool.ShowDatabaseDiagramTool
import com.altatix.assistant.tool.ShowSequenceDiagramTool
import com.altatix.assistant.tool.ShowWalkthroughTool
import com.altatix.changes.ChangeManager
import com.altatix.chatagent.Agent
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ShowTraceTool
import com.altatix.chatagent.ToolRegistry
import com.altatix.codewriter.CodeWriter
import com.altatix.diagram.classes.DefaultClassDiagramManager
import com.altatix.diagram.schema.DefaultDatabaseManager
import com.altatix.diagram.schema.ReadSchemaTool
import com.altatix.git.GitReads
import com.altatix.workspace.ProjectMapFacts
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.DescribeArchitectureTool
import com.altatix.workspace.tool.DescribeClassTool
import com.altatix.workspace.tool.FindByRoleTool
import com.altatix.workspace.tool.FindReferencesTool
import com.altatix.workspace.tool.FindSymbolTool
import com.altatix.workspace.tool.GitHistoryTool
import com.altatix.workspace.tool.GitLogTool
import com.altatix.workspace.tool.ListFilesTool
import com.altatix.workspace.tool.OutlineFileTool
import com.altatix.workspace.tool.ReadCodeTool
import com.altatix.workspace.tool.ReadTool
import com.altatix.workspace.tool.SearchCodeTool

/**
 * The general agent: searches first, remembers, and closes the cards it shows.
 * Its tool kit is named once — [tools] owns the exact set, [folderTools] the
 * file and git-history tool names, and [closes] the lifecycle of what it shows.
 * It knows its own [prompt].
 */
class ChatAgent(
    workspace: WorkspaceManager,
    memory: ChatMemory,
    review: ChangeManager? = null,
    git: GitReads? = null,
    writer: CodeWriter? = null,
    map: () -> ProjectMapFacts? = { null },
    cards: List<AiTool> = emptyList(),
    reads: List<AgentTool> = emptyList(),
) : Agent {
    // Agents.of treats an empty or missing id as this id, so this agent is the default.
    override val id = Agents.ASSISTANT

    /** File tools over the workspace. */
    val files: List<AiTool> = FileTool.all(workspace)

    // Kept apart from beyond so folderTools can name these two without the other reads; they still
    // end up in beyond and in tools.
    private val commits: List<AgentTool> = listOf<ReadTool>(
        GitLogTool { workspace.root },
        GitHistoryTool { workspace.root },
    )

    /**
     * Reads beyond the file tools: structure, review and schema reads, the
     * caller's reads, and the git-history reads.
     */
    val beyond: List<AgentTool> = buildList {
        // listOfNotNull drops the change reader when review or git is missing; every other entry
        // here is always built.
        addAll(
            listOfNotNull(
                FindReferencesTool(workspace),
                DescribeClassTool(workspace),
                DescribeArchitectureTool(map),
                readChange(review, git),
                ReadSchemaTool(DefaultDatabaseManager(workspace)),
            ),
        )
        // Caller reads come after the built-in reads and before the git-history reads.
        addAll(reads)
        addAll(commits)
    }

    /** The cards and diagrams it opens onto the board. */
    val shows: List<AiTool> = listOf(
        ShowCodeTool(workspace),
        ShowCallPathTool(workspace),
        ShowWalkthroughTool(workspace),
        ShowActivityDiagramTool(workspace),
        ShowSequenceDiagramTool(workspace),
        ShowDatabaseDiagramTool(workspace),
        ShowClassDiagramTool(DefaultClassDiagramManager(workspace), workspace),
        ShowTraceTool(),
    ) + cards

    private val memories = listOf(
        RememberTool(memory, workspace),
        ForgetTool(memory, workspace),
    )

    // Only files, beyond, shows and memories go in, then the two writer tools, so index() tools
    // are not part of this registry.
    override val tools = ToolRegistry(
        buildList {
            addAll(files)
            addAll(beyond)
            addAll(shows)
            addAll(memories)
            // With a writer, the agent can also edit and create files.
            addAll(listOfNotNull(writer?.let { EditFileTool(it) }, writer?.let { CreateFileTool(it) }))
        },
    )

    override val searchesFirst = true

    override val remembers = true

    /** Names of the file tools and the git-history tools. */
    override val folderTools = (files + commits).map { it.name }.toSet()

    /** Names of the show and memory tools — the ones [closes] is true for. */
    private val closers = (shows + memories).map { it.name }.toSet()

    // Caller cards are part of shows, so they count as closers too; file, read and edit tools
    // never do.
    override fun closes(tool: AgentTool) = tool.name in closers

    // This overload passes only canEdit; active plays no part in either prompt.
    fun prompt(active: Set<String>, canEdit: Boolean): String = Prompts.system(canEdit)

    override fun prompt(active: Set<String>, canEdit: Boolean, reads: Boolean): String =
        Prompts.system(canEdit, reads)

    companion object {
        /**
         * The read tools over the workspace, plus the change and schema reads.
         */
        fun index(
            workspace: WorkspaceManager,
            review: ChangeManager? = null,
            git: GitReads? = null,
            map: () -> ProjectMapFacts? = { null },
        ): List<AgentTool> {
            // A fresh list on each call, with search, symbol, outline and listing reads, but no
            // git-history reads or caller reads.
            val tools: List<ReadTool> = listOf(
                SearchCodeTool(workspace),
                FindSymbolTool(workspace),
                OutlineFileTool(workspace, map),
                ReadCodeTool(workspace),
                FindReferencesTool(workspace),
                ListFilesTool(workspace),
                DescribeClassTool(workspace),
                DescribeArchitectureTool(map),
                FindByRoleTool(map),
            )
            // The schema read is always present; the change read only with both review and git.
            return tools + listOfNotNull(readChange(review, git), ReadSchemaTool(DefaultDatabaseManager(workspace)))
        }

        /** The change reader, only when both a review and git are available. */
        private fun readChange(review: ChangeManager?, git: GitReads?): ReadChangeTool? =
            if (review != null && git != null) ReadChangeTool(review, git) else null
    }
}
