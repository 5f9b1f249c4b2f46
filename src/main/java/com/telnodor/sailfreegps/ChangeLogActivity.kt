package com.telnodor.sailfreegps

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import app.ads.AppUtils
import app.ads.ImmersiveMode
import app.model.AppSettings
import java.io.BufferedReader
import java.io.InputStreamReader

class ChangeLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val applicationSettings: AppSettings = AppSettings.getInstance(this)
        // The locale must be applied before inflating the layout so the views and the file name
        // string use the chosen language.
        AppUtils.applyLocale(applicationSettings.applicationLanguage, this, false)
        setContentView(R.layout.activity_changelog)

        //Récupération du nom du fichier HTML de l'historique des nouvelles versions
        val languageChangeLog = getString(R.string.changeLog_textFile)
        //Chargement du texte de l'historique des nouvelles versions
        val changeLog = readAssetText(languageChangeLog)
        //Chargement du changeLog dans le WebView
        val webView = findViewById<WebView>(R.id.webView_changeLog)
        // A null base URL means relative links in the changelog do not resolve against any
        // location.
        webView.loadDataWithBaseURL(null, changeLog, "text/html", "UTF-8", null)
        // Applied after loading; the content is static HTML that needs no scripts.
        webView.settings.javaScriptEnabled = false

        val okButton = findViewById<Button>(R.id.button_ok)
        okButton.setOnClickListener { view -> this.closeActivity(view) }

        //Préparation des controles UI
        initialize()

        //Activation du mode immersif
        ImmersiveMode.setImmersive(this, true)
    }

     /**
      * Retourne le contenu d'un fichier texte
      * situé dans les ressources nommé « assets ».
      * @param filename Nom du fichier à lire.
      * @return Contenu du fichier.
      */
    private fun readAssetText(filename: String): String {
        // Any failure while opening or reading the asset yields an HTML error page instead of
        // throwing.
        try {
            val inputStream = assets.open(filename)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val text = StringBuilder()

            // Line breaks are dropped while reading, which is harmless for HTML but joins adjacent
            // words across lines.
            var line = bufferedReader.readLine()
            while (line != null) {
                text.append(line)
                line = bufferedReader.readLine()
            }

            // The reader is closed only on success; on an exception the stream stays open.
            bufferedReader.close()

            return text.toString()
        } catch (e: Exception) {
            return "<html><body><h1 style='color:#FF9800'>Erreur</h1>"+
                    "<p style='color:white'>File (" + filename + ") not found.</p>"+
                    "</body></html>"
        }
    }

    /**
     * Appelle la méthode finish de l'activité courante.
     * @param view Vue
     */
    private fun closeActivity(view: View?) {
        finish()
    }


    /**
     * Prépare la liste des éléments UI.
     */
    private fun initialize() {
    }
}
