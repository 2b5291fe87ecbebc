/*
 * The peer report, the teacher checkpoint and the class list upload.
 */
package com.garrinia.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Exercises PeerReportActivity and TeacherCheckpointActivity through their row lists. Each list is
 * a LinearLayout whose children are read as strings by rows and clicked by tap. Tests that need a
 * drill set activeDrillId on the server before launching the screen. Actions are confirmed on the
 * latest dialog. Class lists are fed in through a content URI registered with the shadow content
 * resolver.
 */
@RunWith(RobolectricTestRunner::class)
class CheckpointTest : CampusTest() {
    /**
     * Every child is cast to TextView, which also covers Buttons, since Button extends TextView.
     */
    private fun Activity.rows(id: Int) = findViewById<LinearLayout>(id).children.map { (it as TextView).text.toString() }.toList()
    /**
     * Clicks the first Button with this label after the first row starting with after, so each
     * student's own action is hit. If no row matches, indexOfFirst gives -1, -1 + 1 drops nothing,
     * and the search starts from the top.
     */
    private fun Activity.tap(rows: Int, label: String, after: String) {
        val views = findViewById<LinearLayout>(rows).children.toList()
        views.drop(views.indexOfFirst { (it as TextView).text.startsWith(after) } + 1).first { it is Button && it.text == label }.performClick()
    }
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test fun peerIsReportedAtAPointWithAPhoto() {
        server.activeDrillId = 7
        signIn("maria.santos@north.example", "north-campus-maria")
        val screen = launch(PeerReportActivity::class.java)
        waitFor { screen.text(R.id.peersDrill) == "Fire drill, fourth floor" }
        assertEquals(listOf("Jon Reyes\nBSCS-2A\nNot checked in", "Report at the selected point"), screen.rows(R.id.peersRows))
        screen.tap(R.id.peersRows, "Report at the selected point", "Jon")
        assertEquals("Select a point", ShadowToast.getTextOfLatestToast())
        screen.findViewById<Spinner>(R.id.peersPicker).setSelection(1)
        val id = screen.findViewById<EditText>(R.id.peersCampusId)
        id.setText("23-2001-330")
        screen.tap(R.id.peersRows, "Report at the selected point", "Jon")
        assertEquals(screen.getString(R.string.peers_id_mismatch), id.error.toString())
        // The spaces around the ID check that the entry is trimmed before it is compared with the
        // student's ID.
        id.setText(" 22-1044-201 ")
        screen.tap(R.id.peersRows, "Report at the selected point", "Jon")
        confirm()
        takePhoto(screen)
        // The reply comes while the screen is paused: the roster is read again only on resume.
        controllers.last().pause()
        waitFor { ShadowToast.getTextOfLatestToast() == "Jon Reyes reported at Field assembly area." }
        // The real sleeps give a late reply time to arrive, so the unchanged row shows the list
        // was not reloaded while paused.
        repeat(20) { later(1); Thread.sleep(25) }
        assertEquals("Jon Reyes\nBSCS-2A\nNot checked in", screen.rows(R.id.peersRows).first())
        controllers.last().resume()
        waitFor { screen.rows(R.id.peersRows) == listOf("Jon Reyes\nBSCS-2A\nReported\nPending a marshal at Field assembly area") }
    }

    @Test fun teacherVerifiesAtAPointMarksSafeAndFindsStudents() {
        server.activeDrillId = 7
        signIn("liza.tan@north.example", "north-campus-liza")
        val screen = launch(TeacherCheckpointActivity::class.java)
        waitFor { screen.text(R.id.checkpointDrill) == "Fire drill, fourth floor" }
        // Before a point is chosen, the class rows carry no action buttons. Selecting the first
        // point adds one Verify button for each of the two pending class members.
        assertEquals(listOf("My class", "Maria Santos · 22-1043-517\nPending", "Jon Reyes · 22-1044-201\nPending", "Other students"), screen.rows(R.id.checkpointRows))
        screen.findViewById<Spinner>(R.id.checkpointPicker).setSelection(1)
        waitFor { screen.rows(R.id.checkpointRows).count { it == "Verify at point" } == 2 }
        screen.tap(R.id.checkpointRows, "Verify at point", "Maria")
        confirm()
        waitFor { "Maria Santos · 22-1043-517\nVerified at Field assembly area by Liza Tan" in screen.rows(R.id.checkpointRows) }
        assertEquals("Maria Santos verified at Field assembly area.", screen.text(R.id.checkpointStatus))
        screen.tap(R.id.checkpointRows, "Mark safe", "Maria")
        waitFor { "Maria Santos · 22-1043-517\nSafe\nField assembly area" in screen.rows(R.id.checkpointRows) }

        val query = screen.findViewById<EditText>(R.id.checkpointStudentId)
        query.setText("ana")
        screen.findViewById<Button>(R.id.checkpointFind).performClick()
        // A malformed ID is refused on the field before any request. A well-formed but unknown ID
        // reaches the server and comes back as not found.
        assertEquals(screen.getString(R.string.checkpoint_bad_id), query.error.toString())
        query.setText("99-9999-999")
        screen.findViewById<Button>(R.id.checkpointFind).performClick()
        waitFor { screen.text(R.id.checkpointStatus) == screen.getString(R.string.checkpoint_not_found) }
        query.setText("23-2001-330")
        screen.findViewById<Button>(R.id.checkpointFind).performClick()
        waitFor { screen.rows(R.id.checkpointRows) == listOf("My class", "Other students", "Ana Cruz · 23-2001-330\nPending", "Verify at point") }
    }

    @Test fun classListIsReadStoredAndCounted() {
        signIn("liza.tan@north.example", "north-campus-liza")
        val screen = launch(TeacherCheckpointActivity::class.java)
        // Each file gets a URI built from its length, so uploads of different lengths are
        // registered under different URIs.
        fun upload(content: String) {
            screen.findViewById<Button>(R.id.checkpointUpload).performClick()
            val request = shadowOf(screen).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            val uri = Uri.parse("content://documents/class-${content.length}.csv")
            shadowOf(app.contentResolver).registerInputStream(uri, content.byteInputStream())
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        // This file mixes a byte-order mark, a header, quoted and single-quoted IDs, a tab, a
        // blank line and a repeated ID. Only two students are counted, so the header, the blank
        // line and the duplicate are dropped.
        upload("\uFEFFStudent ID,Name\n\"23-2001-330\",Ana Cruz\n'22-1044-201'\t Jon\n\n23-2001-330\n")
        waitFor { screen.text(R.id.checkpointStatus) == "Class list saved: 2 students." }
        waitFor { screen.rows(R.id.checkpointRows).take(3) == listOf("My class", "Jon Reyes · 22-1044-201\nPending", "Ana Cruz · 23-2001-330\nPending") }
        val invalid = screen.getString(R.string.checkpoint_invalid_file)
        // Each of these must be refused: a header with no ID, one bad ID among good ones, 251 IDs,
        // and one ID followed by 100,000 spaces. The status is cleared first so each refusal is
        // seen again.
        listOf("id\n", "22-1044-201\nnot-an-id\n", (1..251).joinToString("\n") { "22-%04d-000".format(it) },
            "22-1044-201" + " ".repeat(100_000)).forEach {
            screen.findViewById<TextView>(R.id.checkpointStatus).text = ""
            upload(it)
            waitFor { screen.text(R.id.checkpointStatus) == invalid }
        }
        // The upload button is enabled again after the refusals.
        assertTrue(screen.findViewById<Button>(R.id.checkpointUpload).isEnabled)
    }
}
