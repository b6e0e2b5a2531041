/*
 * Builds a sort-order dialog whose buttons also hold its state: each button's tag stores the
 * ordinal of the chosen SortField or SortDirection. The field button opens a popup menu of every
 * SortField, and picking one also resets the direction to that field's preferred direction. The
 * direction button toggles between ascending and descending, and confirm turns both tags back into
 * an OrderOption for the caller. createOrderDialog always sets the direction tag up front but sets
 * the field tag only when a starting order is given.
 */
package app.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import logging.Logger
import me.optimize.R
import me.optimize.data.model.OrderOption
import me.optimize.data.model.SortDirection
import me.optimize.data.model.SortField
import app.tracking.AnalyticsTracker

object OrderDialogs {
  private fun showOrderFieldMenu(context: Context, orderFieldButton: Button, orderModeButton: Button, view: View) {
    val popupMenu = PopupMenu(context, orderFieldButton)
    popupMenu.menu.clear()
    // Menu item ids equal enum ordinals, which onOrderFieldSelected uses to index
    // SortField.values() back, so both sides always read the same array.
    SortField.values().forEach { popupMenu.menu.add(0, it.ordinal, it.ordinal, it.stringRes) }
    popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
      onOrderFieldSelected(orderFieldButton, context, orderModeButton, menuItem)
    }
    popupMenu.show()
  }
  
  private fun onOrderFieldSelected(orderFieldButton: Button, context: Context, orderModeButton: Button, menuItem: MenuItem): Boolean {
    val field = SortField.values()[menuItem.itemId]
    orderFieldButton.text = context.getString(R.string.order_by_field, field.description)
    orderFieldButton.tag = field.ordinal
    // Picking a field overrides any direction the user toggled earlier with that field's
    // preferredOrderMode.
    orderModeButton.text = context.getString(field.preferredOrderMode.stringRes)
    orderModeButton.tag = field.preferredOrderMode.ordinal
    // Returning true marks the menu click as handled.
    return true
  }
  
  private fun toggleOrderMode(orderModeButton: Button, context: Context, view: View) {
    // Any tag other than ASC's ordinal, including DESC's, switches to ASC, so the button
    // alternates on every tap.
    if (orderModeButton.tag == SortDirection.ASC.ordinal) {
      val orderMode = SortDirection.DESC
      orderModeButton.text = context.getString(orderMode.stringRes)
      orderModeButton.tag = orderMode.ordinal
    } else {
      val orderMode = SortDirection.ASC
      orderModeButton.text = context.getString(orderMode.stringRes)
      orderModeButton.tag = orderMode.ordinal
    }
  }
  
  private fun confirmOrderSelection(orderFieldButton: Button, dialog: AlertDialog, orderModeButton: Button, completionAction: (OrderOption) -> Unit,
                                    view: View) {
    // With no field picked and no starting order, the field tag is still null, so confirm only
    // dismisses and the caller is never notified.
    if (orderFieldButton.tag is Int) {
      val orderMode = SortDirection.values()[orderModeButton.tag as Int]
      val sortField = SortField.values()[orderFieldButton.tag as Int]
      val order = OrderOption(sortField, orderMode)
      Logger.log(order.toString())
      AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.SortOrder(order))
      // The caller's action runs before the dialog is dismissed.
      completionAction.invoke(order)
      dialog.dismiss()
    } else {
      dialog.dismiss()
    }
  }
  
  fun createOrderDialog(context: Context, order: OrderOption?, completionAction: (OrderOption) -> Unit): Dialog {
    val dialogBuilder = AlertDialog.Builder(context)
    val dialogView = View.inflate(context, R.layout.dialog_order_options, null)
    dialogBuilder.setView(dialogView)
    val dialog = dialogBuilder.create()
    dialog.window?.attributes?.dimAmount = 0.8f
    val orderFieldButton = dialogView.findViewById<Button>(R.id.order_fields_button)
    val orderModeButton = dialogView.findViewById<Button>(R.id.order_asc_desc_button)
    val confirmButton = dialogView.findViewById<Button>(R.id.confirm_button)
    // A given order presets both buttons; otherwise only the direction defaults to ascending, and
    // the field button keeps its layout text with no tag.
    if (order != null) {
      orderFieldButton.text = context.getString(R.string.order_by_field, order.field.description)
      orderFieldButton.tag = order.field.ordinal
      orderModeButton.text = context.getString(order.mode.stringRes)
      orderModeButton.tag = order.mode.ordinal
    } else {
      orderModeButton.text = context.getString(R.string.ascending_caption)
      orderModeButton.tag = SortDirection.ASC.ordinal
    }
    orderFieldButton.setOnClickListener { view: View ->
      showOrderFieldMenu(context, orderFieldButton, orderModeButton, view)
    }
    orderModeButton.setOnClickListener { view: View -> toggleOrderMode(orderModeButton, context, view) }
    confirmButton.setOnClickListener { view: View ->
      confirmOrderSelection(orderFieldButton, dialog, orderModeButton, completionAction, view)
    }
    return dialog
  }
}
