/*
 * Sets up the "demo" chat agent. It registers the workspace file tools plus demo tools that all
 * share one DemoScripts. It returns a fixed prompt whatever flags it gets, allows 20 rounds, sends
 * a late reminder when no ending card has appeared, and relabels some tool names as actions or
 * cards.
 */
package com.altatix.assistant.agent

import com.altatix.ai.agent.AgentTool
import com.altatix.assistant.chat.Prompts
import com.altatix.assistant.tool.DemoCaptureTool
import com.altatix.assistant.tool.DemoFromRecordingTool
import com.altatix.assistant.tool.DemoLookTool
import com.altatix.assistant.tool.DemoRunnersTool
import com.altatix.assistant.tool.DemoScenesTool
import com.altatix.assistant.tool.DemoScripts
import com.altatix.assistant.tool.DemoSignInTool
import com.altatix.assistant.tool.DemoWriteTool
import com.altatix.assistant.tool.FileTool
import com.altatix.assistant.tool.FindDemoCandidatesTool
import com.altatix.assistant.tool.ReadChromeRecordingTool
import com.altatix.assistant.tool.ShowDemoFeatureTool
import com.altatix.assistant.tool.ShowDemoOptionsTool
import com.altatix.assistant.tool.ShowRecordInChromeTool
import com.altatix.chatagent.Agent
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ShowChoicesTool
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.kind
import com.altatix.client.response.WidgetResponse
import com.altatix.workspace.WorkspaceManager

class DemoAgent(
    workspace: WorkspaceManager,
    scripts: DemoScripts,
) : Agent {

    override val id: String = ID

    val files: List<AiTool> = FileTool.all(workspace)

    /**
     * Nine tools are always listed here. The four live-capture tools are added only when
     * LIVE_CAPTURE is true, so with it false none of them is registered.
     */
    val demos: List<AiTool> =
        listOf(
            FindDemoCandidatesTool(workspace, scripts),
            ShowDemoOptionsTool(workspace, scripts),
            DemoRunnersTool(scripts),
            ShowRecordInChromeTool(scripts),
            ShowDemoFeatureTool(workspace, scripts),
            ShowChoicesTool(),
            DemoFromRecordingTool(scripts),
            DemoScenesTool(scripts),
            DemoWriteTool(scripts),
        ) + if (LIVE_CAPTURE) listOf(DemoLookTool(scripts), DemoCaptureTool(scripts), DemoSignInTool(scripts), ReadChromeRecordingTool(scripts)) else emptyList()

    override val tools = ToolRegistry(files + demos)

    /**
     * nudge takes the round limit as its own parameter rather than reading this field.
     */
    override val rounds: Int = 20

    override fun prompt(active: Set<String>, canEdit: Boolean, reads: Boolean): String = Prompts.DEMO_AGENT

    // Three rounds before the limit, push the model to finish with a card if none was shown yet.
    override fun nudge(round: Int, rounds: Int, shown: List<WidgetResponse>): String? {
        val final =
            "three steps are left. If the user picked a demo, call demo_capture now with every scene, " +
                "names exactly as the page gave them; if nobody picked one yet, call show_demo_options. " +
                "Leave out a step you could not verify. Do not end without a card."
        // With rounds = 20 the text is returned only on round 17, and only if no shown widget's
        // component is in ENDS. Every other case yields null.
        return final.takeIf { round == rounds - 3 && shown.none { it.component in ENDS } }
    }

    /**
     * ACTS is checked before CARDS. Any name in neither set keeps the label from the kind
     * extension, so adding a name to a set overrides that label.
     */
    override fun kind(tool: AgentTool): String =
        when (tool.name) {
            in ACTS -> "act"
            in CARDS -> "show"
            else -> tool.kind
        }

    companion object {
        const val ID = "demo"
        const val LIVE_CAPTURE = false
        /**
         * These widget components count as a finished card, which suppresses the nudge.
         */
        private val ENDS =
            setOf("demo_feature", "demo_live", "demo_options", "demo_record", "choices")
        /**
         * Tools named here are labelled "act" by kind.
         */
        private val ACTS = setOf("demo_from_recording", "demo_write", "demo_sign_in", "demo_capture")
        private val CARDS = setOf("demo_runners")
    }
}
