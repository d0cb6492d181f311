/*
 * Shows the handover step for an order, choosing from the loaded work data between a status
 * message, an already-signed receipt, a prompt to complete the order, and the signing form. The
 * form collects names, address and notes. It gets a drawn signature from each party through a
 * dialog and, after a consent checkbox and a confirmation dialog, sends everything in one
 * work.write("sign", …) call. Signatures are kept as normalized points, redrawn onto a fixed-size
 * bitmap and sent as a PNG data URI. Editing any text field after signing drops both signatures
 * and the consent.
 */
package ro.zenleza.bms

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject
import java.io.ByteArrayOutputStream

@Composable fun HandoverScreen(model: MobileState) {
    val work = model.work
    // With no data, the busy flag picks the checking message over the unavailable one; returning
    // Text(...) ends the composable after drawing it.
    val d = work.data ?: return Text(if(work.busy) "Se verifică predarea…" else "Predarea nu este disponibilă.", Modifier.padding(20.dp), color=workMuted)
    // Without an order object the screen draws nothing at all.
    val order = d.optJSONObject("order") ?: return
    // A positive receiptId means a signed receipt exists, so the screen shows only the open button
    // and returns; the form is never reached for a signed order. A missing key reads as 0 and
    // skips this branch.
    d.optInt("receiptId").takeIf{it>0}?.let{id -> Column(Modifier.padding(20.dp), verticalArrangement=Arrangement.spacedBy(16.dp), horizontalAlignment=Alignment.Start) {
        WorkCard{Icon(Icons.Outlined.TaskAlt, null, tint=workMint); Text("Predarea este deja semnată", fontSize=22.sp); Text("Deschidem documentul original. Nu cerem alte semnături și nu îl înlocuim.", color=workMuted); Button(onClick={work.openDocument("receipt",id,"Proces-verbal semnat")}, enabled=!work.busy){Text("Deschide")}}
    }; return}
    // Only the status "completed" lets the form through; every other status shows the gold prompt.
    if(clean(order,"status") != "completed") return Text("Finalizează comanda înainte de predare.", Modifier.padding(20.dp), color=workGold)
    // A new revision starts the form over with fresh state
    key(clean(d,"revision")) { HandoverForm(work, order, clean(d,"revision"), model.fleet?.user?.name ?: "") }
}

/**
 * All form values are remembered here, so they last only while the revision key in HandoverScreen
 * stays the same.
 */
@Composable private fun HandoverForm(work: WorkState, order: JSONObject, revision: String, operator: String) {
    // The deliverer defaults to the operator's name and the receiver to the order's buyer name.
    var delivered by remember { mutableStateOf(operator) }; var received by remember { mutableStateOf(clean(order,"buyer_name")) }
    var capacity by remember { mutableStateOf("") }; var address by remember { mutableStateOf(clean(order,"shipping_address")) }; var notes by remember { mutableStateOf("") }
    // deliveredBy and receivedBy hold PNG data URIs, and null means unsigned. activeSign is 0 when
    // no dialog is open, 1 for the deliverer and 2 for the receiver.
    var deliveredBy by remember { mutableStateOf<String?>(null) }; var receivedBy by remember { mutableStateOf<String?>(null) }; var activeSign by remember { mutableIntStateOf(0) }
    var accept by remember { mutableStateOf(false) }; var ask by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement=Arrangement.spacedBy(14.dp)) {
        Text(clean(order,"order_no"), color=workMint); Text("Produsele predate", fontSize=20.sp)
        rows(order,"items").forEach{OrderItem(it)}
        Text("La semnare confirmați predarea și primirea produselor și seriilor de mai sus. Observațiile și identitatea ambelor persoane sunt păstrate în procesul-verbal.", color=workMuted, fontSize=13.sp)
        // Each entry is a label, a value and a setter that truncates; a 5000-character paste into
        // notes keeps the first 4000. The change handler below also clears both signatures and the
        // consent, so a stored signature always belongs to the text shown.
        listOf(Triple("Persoana care predă",delivered){v:String->delivered=v.take(190)},Triple("Persoana care primește",received){v:String->received=v.take(190)},Triple("Calitatea persoanei care primește",capacity){v:String->capacity=v.take(190)},Triple("Adresa predării",address){v:String->address=v.take(2000)},Triple("Observații / starea produselor",notes){v:String->notes=v.take(4000)}).forEach{(label,value,set)->
            OutlinedTextField(value,{set(it);deliveredBy=null;receivedBy=null;accept=false},Modifier.fillMaxWidth(),enabled=!work.writing,label={Text(label)})
        }
        // The label uses the current name, which is also passed as the dialog title.
        OutlinedButton({activeSign=1},Modifier.fillMaxWidth(),enabled=!work.writing){Icon(if(deliveredBy!=null)Icons.Outlined.CheckCircle else Icons.Outlined.Draw,null); Text(if(deliveredBy!=null)" Semnătura predătorului este capturată" else " Semnează: $delivered")}
        OutlinedButton({activeSign=2},Modifier.fillMaxWidth(),enabled=!work.writing){Icon(if(receivedBy!=null)Icons.Outlined.CheckCircle else Icons.Outlined.Draw,null); Text(if(receivedBy!=null)" Semnătura primitorului este capturată" else " Semnează: $received")}
        Row(verticalAlignment=Alignment.Top){Checkbox(accept,{accept=it},enabled=!work.writing); Text("Ambele persoane au verificat documentul și sunt de acord cu salvarea semnăturilor pentru această predare.", fontSize=13.sp)}
        Text("Nu colectăm locația telefonului. Modificarea datelor cere semnarea din nou.", color=workMuted, fontSize=12.sp)
        // Capacity and notes may stay blank. The deliverer, receiver, address, both signatures and
        // the consent are required before saving.
        Button({ask=true},Modifier.fillMaxWidth(),enabled=!work.writing&&accept&&deliveredBy!=null&&receivedBy!=null&&delivered.isNotBlank()&&received.isNotBlank()&&address.isNotBlank()){Text(if(work.writing)"Se salvează…" else "Salvează procesul-verbal")}
    }
    // The done callback reads activeSign before resetting it to 0 to pick the slot; swapping those
    // steps would always fill receivedBy. A new signature also unchecks the consent.
    if(activeSign != 0) SignatureDialog(if(activeSign==1)delivered else received, {activeSign = 0}) { if(activeSign==1) deliveredBy=it else receivedBy=it; activeSign = 0; accept=false }
    // Confirm sends a single JSON object carrying the revision the form was keyed on, every text
    // value as currently shown, both data URIs and confirmed=true.
    if(ask) AlertDialog({ask=false}, title={Text("Confirmi predarea?")}, text={Text("${clean(order,"order_no")}\nPredă: $delivered\nPrimește: $received\n$address\n\nDocumentul salvat nu va fi suprascris.")}, confirmButton={TextButton({ask=false; work.write("sign",JSONObject().put("order_id",work.orderId).put("device_id",work.battery?.id ?: "").put("revision",revision).put("delivered_by_name",delivered).put("received_by_name",received).put("received_by_capacity",capacity).put("delivery_address",address).put("delivery_notes",notes).put("delivered_by_signature",deliveredBy).put("received_by_signature",receivedBy).put("confirmed",true), true) }){Text("Confirmă")}}, dismissButton={TextButton({ask=false}){Text("Anulează")}})
}

/**
 * The strokes list is remembered inside the dialog, and the dialog leaves composition when
 * activeSign returns to 0, so each opening starts with an empty pad.
 */
@Composable private fun SignatureDialog(name: String, close: () -> Unit, done: (String) -> Unit) {
    // Stroke points are kept relative to the drawing area (0..1 on both axes)
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // Turning off the platform default width lets the surface span the screen minus its padding.
    Dialog(close, DialogProperties(usePlatformDefaultWidth=false)) {
        Surface(Modifier.fillMaxWidth().padding(16.dp), RoundedCornerShape(20.dp), color=workPanel) {
            Column(Modifier.padding(18.dp), verticalArrangement=Arrangement.spacedBy(14.dp)) {
                Text("Semnătura: $name", fontSize=20.sp); Text("Semnează cu degetul în zona albă.", color=workMuted)
                // Height is clamped to 100–220 dp and weight(1f,false) lets it shrink on short
                // screens. SignatureStrokeHandler is given the same list the canvas draws from.
                Canvas(Modifier.fillMaxWidth().heightIn(min=100.dp,max=220.dp).weight(1f,false).background(Color.White,RoundedCornerShape(10.dp)).pointerInput(Unit, SignatureStrokeHandler(strokes))) {
                    // Each stored point is scaled by the current canvas size; (0.5, 0.25) on an
                    // 800×400 px canvas lands at (400, 100), so strokes redraw correctly after a
                    // resize.
                    strokes.forEach { s -> Path().apply { s.forEachIndexed { i,p -> val x=p.x*size.width; val y=p.y*size.height; if(i==0)moveTo(x,y) else lineTo(x,y) } }.let { drawPath(it, Color(0xFF142235), style=Stroke(3.dp.toPx())) } }
                }
                // Confirm needs at least 10 points summed over all strokes; strokes of 4 and 5
                // points (9) keep it disabled. toList copies the state list before rendering.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { TextButton({strokes.clear()}){Text("Șterge")}; TextButton(close){Text("Anulează")}; Button({done(signaturePng(strokes.toList()))}, enabled=strokes.sumOf{it.size}>=10){Text("Confirmă")} }
            }
        }
    }
}

/**
 * Renders at a fixed 1200×440 whatever the on-screen canvas size was, so the saved proportions can
 * differ from what was drawn.
 */
private fun signaturePng(strokes: List<List<Offset>>): String {
    val bitmap=Bitmap.createBitmap(1200,440,Bitmap.Config.ARGB_8888); val canvas=android.graphics.Canvas(bitmap); canvas.drawColor(android.graphics.Color.WHITE)
    // Uses the same ink colour as the on-screen canvas, with round caps and joins.
    val paint=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=android.graphics.Color.rgb(20,34,53);style=Paint.Style.STROKE;strokeWidth=5f;strokeCap=Paint.Cap.ROUND;strokeJoin=Paint.Join.ROUND}
    // The same normalized-to-pixel mapping as on screen, for example (0.5, 0.25) becomes (600,
    // 110).
    strokes.forEach{ s-> android.graphics.Path().apply{ s.forEachIndexed{i,p->val x=p.x*1200f; val y=p.y*440f; if(i==0)moveTo(x,y)else lineTo(x,y)}}.let{canvas.drawPath(it,paint)} }
    // PNG is lossless and ignores the quality value. The bitmap is recycled only after compress,
    // once its bytes are in the stream.
    val out=ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG,100,out); bitmap.recycle()
    // NO_WRAP keeps the base64 text free of line breaks, so the data URI stays a single string
    // value.
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
