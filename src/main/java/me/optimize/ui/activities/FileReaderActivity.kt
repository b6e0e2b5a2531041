package me.optimize.ui.activities

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import base.BaseActivity
import me.optimize.R

class FileReaderActivity : BaseActivity() {

    //region Android Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent?.extras?.getString("title")
        setStyledTitle(title ?: "File")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        // Without "file_url" the method returns before setContentView, leaving a titled screen
        // with no content.
        val fileUrl = intent?.extras?.getString("file_url") ?: return
        val fileView = WebView(this)
        // The viewer page needs JavaScript to render the document.
        fileView.settings.javaScriptEnabled = true
        fileView.setBackgroundColor(Color.parseColor("#D1D1D1"))
        // The Google Docs viewer fetches the file itself, so fileUrl must be reachable by that
        // service, not only by the device. It is encoded, so its own query stays part of it.
        fileView.loadUrl("https://docs.google.com/gview?embedded=true&url=${Uri.encode(fileUrl)}")
        setContentView(fileView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //endregion

    //region Helpers

    companion object
    //endregion
}
