/*
 * Builds a horizontal strip showing a paywall meter message next to an underlined get-access
 * button. Its colors come from constructor arguments, not from XML attributes. The constructor
 * inflates and colors the layout, and callers then set both texts and the click listener through
 * the accessors.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fi.kymensanomat.android.R

/**
 * Only this three-argument constructor exists, so the view is created in code and cannot be
 * inflated from a layout file; the lint suppression covers that.
 */
@SuppressLint("ViewConstructor")
class PaywallMeterStripView(
    context: Context,
    backgroundColor: Int,
    textColor: Int
) : LinearLayout(context) {

    private val textView: TextView
    private val getAccessButton: Button

    init {
        // Inflate the strip layout with this view as its root
        View.inflate(context, R.layout.m_paywall_meter_strip, this)

        // The background goes on the inflated inner strip, not on this outer LinearLayout. The
        // separator takes the text color so that it matches the text.
        val paywallMeterStrip = findViewById<LinearLayout>(R.id.m_paywall_meter_strip)
        textView = findViewById(R.id.m_paywall_meter_strip_text)
        getAccessButton = findViewById(R.id.m_paywall_meter_strip_button)
        findViewById<View>(R.id.m_paywall_meter_separator).setBackgroundColor(textColor)

        // Set colors programmatically
        paywallMeterStrip.setBackgroundColor(backgroundColor)
        textView.setTextColor(textColor)
        getAccessButton.setTextColor(textColor)

        // Underline get access button text
        getAccessButton.paintFlags = getAccessButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    fun setOnGetAccessClickListener(listener: OnClickListener) {
        getAccessButton.setOnClickListener(listener)
    }

    fun getGetAccessText(): CharSequence {
        return getAccessButton.text
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun getText(): CharSequence {
        return textView.text
    }

    fun setGetAccessText(text: CharSequence?) {
        getAccessButton.text = text
    }
}
