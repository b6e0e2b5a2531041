/*
 * Feeds an ExpandableListView from a CoachSessionPlan: each entry of the plan's groupsWithItems
 * becomes a group header, and the plan supplies each group's child count and the CoachSection at
 * each child position. Tapping a child row routes on that section's post type. Sections without a
 * post type open a web page in WebBrowserActivity, and sections with one open
 * ModuleSessionActivity with a "post_type" extra. update swaps in a new plan and refreshes the
 * list, and every group is expanded while its header view is built.
 */
package app.coach.ui

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import me.optimize.R
import me.optimize.data.model.PostType
import me.optimize.features.coach.CoachClass
import me.optimize.features.coach.CoachSessionPlan
import me.optimize.post.moduleSession.ModuleSessionActivity
import me.optimize.ui.activities.WebBrowserActivity

/*
 * Adapter to show the coach program listing to the user
 */
class CoachProgramAdapter(private val context: Context, private var program: CoachSessionPlan) : BaseExpandableListAdapter() {

    /**
     * Dispatches a tapped section; the adapter argument is always this adapter, passed in from
     * getChildView. A null post type marks a page section, which is matched by identity against
     * the shared companion instances, so any other section without a post type launches nothing.
     */
    private fun  onItemClick(item: CoachSection, adapter: CoachProgramAdapter, view: View) {
        val postType = item.getPostType()

        if (postType == null) {
            when (item) {
                CoachSection.importantNowSection -> { // what's important now in coach

                    // The page depends on the plan's coach class: III through VI each have their
                    // own page, and any other class falls back to the general page.
                    val whatsImportantNowUrl =  when (adapter.program.item) {
                        CoachClass.III -> "https://www.brightpath.example/coach-iii-win/"
                        CoachClass.IV -> "https://www.brightpath.example/coach-iv-win/"
                        CoachClass.V -> "https://www.brightpath.example/coach-v-win/"
                        CoachClass.VI -> "https://www.brightpath.example/coach-vi-win/"
                        else -> "https://www.brightpath.example/coach-win/"
                    }

                    val intent = Intent(adapter.context, WebBrowserActivity::class.java)
                    intent.putExtra("url", whatsImportantNowUrl)
                    // The web screen's title is the section's own title, so renaming the section
                    // also renames the screen.
                    intent.putExtra("title", CoachSection.importantNowSection.getTitle())
                    adapter.context.startActivity(intent)
                }

                CoachSection.coreWisdomSection -> { // Core wisdom
                    val coreWisdomUrl = "https://www.brightpath.example/coach-core-wisdom/"
                    val intent = Intent(adapter.context, WebBrowserActivity::class.java)
                    intent.putExtra("url", coreWisdomUrl)
                    intent.putExtra("title", CoachSection.coreWisdomSection.getTitle())
                    adapter.context.startActivity(intent)
                }
            }
        }
        else {
            // The post type is matched as Any, so a PostType outside these five cases and a value
            // that is not a CoachClass both fall through without launching anything.
            when(postType) {

                PostType.LuminarySession -> { // Luminary coaching
                    val intent = Intent(adapter.context, ModuleSessionActivity::class.java)
                    intent.putExtra("post_type", PostType.LuminarySession.rawValue)
                    adapter.context.startActivity(intent)
                }

                PostType.CoachTools -> {
                    val intent = Intent(adapter.context, ModuleSessionActivity::class.java)
                    intent.putExtra("post_type", PostType.CoachTools.rawValue)
                    adapter.context.startActivity(intent)
                }

                PostType.LiveCoaching -> { // Live coaching
                    val intent = Intent(adapter.context, ModuleSessionActivity::class.java)
                    intent.putExtra("post_type", PostType.LiveCoaching.rawValue)
                    adapter.context.startActivity(intent)
                }

                PostType.CoachPractices -> { // Coach Practices
                    val intent = Intent(adapter.context, ModuleSessionActivity::class.java)
                    intent.putExtra("post_type", PostType.CoachPractices.rawValue)
                    adapter.context.startActivity(intent)
                }

                PostType.CoachTraining -> { // Coach Training
                    val intent = Intent(adapter.context, ModuleSessionActivity::class.java)
                    intent.putExtra("post_type", PostType.CoachTraining.rawValue)
                    adapter.context.startActivity(intent)
                }

                is CoachClass -> {
                    // Every CoachClass value, whatever its level, opens the same mastery module
                    // list; the class itself is not passed on.
                    val intent = Intent(adapter.context, ModuleSessionActivity::class.java)
                    intent.putExtra("post_type", PostType.CoachMastery.rawValue)
                    adapter.context.startActivity(intent)
                }
            }
        }
    }

    /**
     * The adapter reads program on every callback and caches nothing from it, so replacing it and
     * notifying is enough to make the list re-query counts and rebuild the rows.
     */
    fun update(program: CoachSessionPlan) {
        this.program = program
        notifyDataSetChanged()
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
         TODO("Not yet implemented")
    }

    /**
     * Child ids are position plus one, so they repeat across groups; with stable ids the list
     * tells children apart by combining this with the group id.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return (childPosition + 1).toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int,
                              isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {

        // Reuses the recycled row when one is given, and inflates a new card row only when there
        // is none.
        var contentView = convertView
        if (contentView == null) {
            contentView = LayoutInflater.from(context)
                    .inflate(R.layout.card_pack_item, parent, false)
        }

        // Groups are indexed by position in groupsWithItems, and each entry is cast to
        // SessionGroup.
        val section = program.getItem(childPosition,
                            program.groupsWithItems[groupPosition] as CoachSessionPlan.SessionGroup)

        // When the plan has no section at this position, the row is returned unbound, keeping any
        // title and click listener left from its earlier use.
        if (section == null) {
            return contentView!!
        }

        // The listener is set on every bind so that a recycled row always opens the section it
        // currently shows.
        contentView?.setOnClickListener { view: View ->
            onItemClick(section, this, view)
        }

        val titleTextView = contentView?.findViewById<TextView>(R.id.titleTextView)
        titleTextView?.let {
            it.text = section.getTitle()
        }

        return contentView!!
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Uses the same cast as getChildView, so groupsWithItems must hold only SessionGroup
        // values or this throws ClassCastException.
        return program.getItemCount(program.groupsWithItems[groupPosition]
                                                    as CoachSessionPlan.SessionGroup)
    }

    override fun getGroup(groupPosition: Int): Any {
        TODO("Not yet implemented")
    }

    override fun getGroupCount(): Int {
       return program.groupsWithItems.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // The group id is the enum ordinal, so a group keeps its id across plan updates even when
        // its position changes, which is what hasStableIds promises.
        return (program.groupsWithItems[groupPosition] as CoachSessionPlan.SessionGroup)
                                                                    .ordinal.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?,
                              parent: ViewGroup?): View {
        // The None group is drawn as a footer caption showing the join subtitle instead of a named
        // header.
        val group = program.groupsWithItems[groupPosition] as CoachSessionPlan.SessionGroup
        val isFooter =  group == CoachSessionPlan.SessionGroup.None

        val layoutInflater = LayoutInflater.from(context)

        val layout = if (isFooter){
            R.layout.group_caption_item
        } else {
            R.layout.group_item
        }

        // A fresh view is inflated on every call and convertView is not reused, because the layout
        // differs between the footer and the other groups.
        val view = layoutInflater.inflate(layout, parent, false)

        val titleTextView = view!!.findViewById<TextView>(R.id.titleTextView)
        titleTextView?.let {
            if (isFooter) {
                it.text = context.getString(R.string.join_coach_subtitle)
            } else {
                // Other groups show the enum constant's name exactly as it is declared.
                it.text = group.name
            }
        }

        // all sections are expanded by default
        (parent as ExpandableListView).expandGroup(groupPosition)

        return view
    }

    override fun hasStableIds(): Boolean {
        // Valid only while group ids come from enum ordinals and child ids are combined with them.
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Taps are handled by the click listener on each row view, not by the list's child-click
        // callback.
        return false
    }
}
