/*
 * Shows one work document's HTML in a locked-down WebView, with buttons to close, print or share
 * it. WorkDocumentScreen keeps the WebView, a ready flag and an error message in remembered state.
 * The page's finished-load callback sets the flag, which enables printing and sharing. The print
 * action reaches the view through the stored reference, and disposal destroys it. share writes a
 * dated-out cache copy and offers it through a FileProvider chooser, and failures from either
 * action show up as text under the toolbar.
 */
package ro.zenleza.bms

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

@Composable
fun WorkDocumentScreen(work: WorkState) {
    // When the work state holds no document, nothing is drawn.
    val html = work.document ?: return
    val webView = remember { mutableStateOf<WebView?>(null) }
    val ready = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The title is matched case-insensitively, so a title containing "ETICHETĂ" picks the factory
    // path. The same base serves the WebView load and the shared file's base tag, so relative
    // links resolve against one root.
    val base = if (work.documentTitle.contains("Etichet", true)) "https://portal.example/factory/" else "https://portal.example/"
    val context = LocalContext.current
    // System back leaves the document first, like its close button.
    BackHandler { work.dismissDocument() }
    // Clearing the reference after destroy means a later print hits the null, throws inside
    // runCatching and ends in the print error text.
    DisposableEffect(Unit) { onDispose { webView.value?.stopLoading(); webView.value?.destroy(); webView.value = null } }
    Column(Modifier.fillMaxSize().background(workBg).safeDrawingPadding()) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { work.dismissDocument() }) { Text("Închide") }
            Text(work.documentTitle, Modifier.weight(1f).padding(top = 12.dp), maxLines = 2)
            // runCatching covers both a missing print service and a null WebView from the !!
            // below.
            TextButton(onClick = {
                runCatching {
                    (context.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(work.documentTitle, webView.value!!.createPrintDocumentAdapter(work.documentTitle), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
                }.onFailure { error.value = "Serviciul de imprimare Android nu este disponibil." }
            }, enabled = ready.value) { Text("Tipărește") }
            TextButton(onClick = { share(context, html, base, error) }, enabled = ready.value) { Text("Distribuie") }
        }
        Text("PDF: alege «Salvează ca PDF» în dialogul Android. Distribuirea trimite documentul HTML.", Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = workMuted, fontSize = 11.sp)
        if (error.value != null) Text(error.value.orEmpty(), Modifier.padding(16.dp), color = workGold)
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx -> WebView(ctx).apply{
                // Scripts, file and content URLs and DOM storage are all off, so the document
                // renders as static markup.
                settings.javaScriptEnabled = false; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.domStorageEnabled = false
                settings.setSupportZoom(true); settings.builtInZoomControls = true; settings.displayZoomControls = false
                settings.useWideViewPort = true; settings.loadWithOverviewMode = true; settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Returning true cancels every link navigation, so the view never leaves the
                // loaded document. Finishing the page is what enables the print and share buttons.
                webViewClient = object: WebViewClient() { override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?) = true; override fun onPageFinished(v: WebView?, u: String?) { ready.value = true } }
                loadDataWithBaseURL(base, html, "text/html", "UTF-8", null)
                webView.value = this
            } })
    }
}
private fun share(context: Context, html: String, base: String, error: MutableState<String?>) {
    runCatching {
        // Remove previously shared documents older than one day
        val dir = File(context.cacheDir, "battery-documents"); dir.mkdirs()
        // 24*60*60*1000 is 86,400,000 ms and fits in an Int. A null from listFiles skips the
        // cleanup.
        dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 24*60*60*1000 }?.forEach { it.delete() }
        // Inject a <base> tag so relative links resolve outside the app
        val file = File(dir, "NOVA-${UUID.randomUUID()}.html"); file.writeText(html.replaceFirst(Regex("<head>", RegexOption.IGNORE_CASE), "<head><base href=\"$base\">"))
        // The authority must match a declared provider that covers this cache folder, or
        // getUriForFile throws and the share error is shown.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".appupdates", file)
        // Setting clipData together with the read-grant flag lets the chosen app open the content
        // URI.
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/html"; putExtra(Intent.EXTRA_STREAM, uri); clipData = ClipData.newRawUri("Document NOVA", uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }, "Distribuie documentul HTML"))
    }.onFailure { error.value = "Documentul nu a putut fi distribuit." }
}
