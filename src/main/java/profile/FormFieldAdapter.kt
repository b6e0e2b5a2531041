/*
 * Shows a fixed list of form fields in a RecyclerView, one inflated label-and-input row per entry.
 * Binding copies the title, hint, input type and any existing value into the row. It then writes
 * the user's edits back into the same FormFieldData object, so callers read entered values
 * straight from the list they passed in.
 */
package profile

import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.widget.RxTextView
import me.optimize.R
import me.optimize.features.profile.FormFieldData

class FormFieldAdapter(private val formFields: List<FormFieldData>) :
    RecyclerView.Adapter<FormFieldAdapter.FormFieldViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormFieldViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_text_input_view, parent, false) as LinearLayout
        return FormFieldViewHolder(view)
    }

    override fun onBindViewHolder(holder: FormFieldViewHolder, position: Int) {
        holder.bind(formFields[position])
    }

    override fun getItemCount(): Int = formFields.size

    /**
     * The inflated row must contain views with the ids inputLabel and inputField. Both are looked
     * up once per holder, not on every bind.
     */
    class FormFieldViewHolder(itemView: LinearLayout) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.inputLabel)
        private val field: EditText = itemView.findViewById(R.id.inputField)

        fun bind(formFieldData: FormFieldData) {
            label.setText(formFieldData.title)
            field.setHint(formFieldData.hint)
            // Email and password combine the text class with a variation flag. For example,
            // PASSWORD yields TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD, which masks what is
            // typed.
            field.inputType = when(formFieldData.formType) {
                FormFieldData.FormType.TEXT -> InputType.TYPE_CLASS_TEXT
                FormFieldData.FormType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                FormFieldData.FormType.PASSWORD -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // An empty value skips setText, so a fresh row shows its hint instead of text.
            if (!formFieldData.data.isEmpty()) {
                field.setText(formFieldData.data)
            }
            // Keeps the field's trimmed text in the form data after every change
            RxTextView.afterTextChangeEvents(field).subscribe { event ->
                formFieldData.data = event.view().text?.trim().toString()
            }
        }

    }
}
