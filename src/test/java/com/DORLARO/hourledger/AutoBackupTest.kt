/*
 * Runs MainActivity against a documents provider backed by a temporary directory, so that the
 * auto-backup path writes real files. Each test answers the activity's folder picker with the tree
 * below, changes the ledger through the buttons, then inspects the directory and the backup line.
 * ShadowDocumentsProvider is listed in @Config so that resolver queries reach the provider as they
 * would on a device.
 */
package com.DORLARO.hourledger

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FolderDocumentsProvider
import stubs.ShadowDocumentsProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProvider::class])
class AutoBackupTest {

    @get:Rule val tmp = TemporaryFolder()
    private lateinit var folder: File
    /**
     * The provider maps the document id "primary:Documents/HourLedger" to
     * tmp.root/Documents/HourLedger, the folder created in storage.
     */
    private val tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Documents/HourLedger")

    @Before
    fun storage() {
        // Set before the provider is created, because the provider resolves every id against root.
        FolderDocumentsProvider.root = tmp.root
        folder = File(tmp.root, "Documents/HourLedger").apply { mkdirs() }
        // MANAGE_DOCUMENTS on both reads and writes, with grantUriPermissions on, lets the
        // activity take a persistable grant on the tree.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = FolderDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
    }

    @After
    fun stopListening() { ClockEvents.onNew = null }

    // Starts the app and answers its folder picker with the stand-in's tree.
    private fun chooseFolder(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.press("Choose backup folder")
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
        return a
    }

    private fun logHours(a: MainActivity, h: String) { a.hours.setText(h); a.press("Log") }

    @Test
    fun choosingTheFolderShowsItsName() {
        assertEquals("Auto-backup to Documents/HourLedger", chooseFolder().backupLine.text.toString())
    }

    @Test
    fun ledgerChangeWritesLatestAndPrunesOlderBackups() {
        // Seeds a dated backup, a duplicate-named latest file and an unrelated file. The final
        // assertion expects only the two hour-ledger files to go.
        for (name in listOf("hour-ledger-2026-12-01.json", "hour-ledger-latest (1).json", "notes.txt")) File(folder, name).writeText("old")
        val a = chooseFolder()
        a.rate.setText("100"); a.press("Set rate")
        logHours(a, "12.25")
        // A shorter snapshot overwrites the file in place.
        a.rate.setText("3"); a.press("Set rate")
        assertEquals(setOf("hour-ledger-latest.json", "notes.txt"), folder.list()!!.toSet())
        // Matches the stored snapshot after the last and shortest save, so nothing from the longer
        // earlier write is left at the end of the file.
        assertEquals(snapshot().toString(), File(folder, "hour-ledger-latest.json").readText())
    }

    @Test
    fun writesOnlyWhileWriteAccessHolds() {
        val a = chooseFolder()
        // Only write access is released, so the folder stays chosen while hasAccess no longer
        // holds.
        app.contentResolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        logHours(a, "2")
        assertEquals("Auto-backup folder access is gone: choose the folder again", a.backupLine.text.toString())
        assertTrue(folder.list()!!.isEmpty())

        a.press("Turn off auto-backup")
        assertEquals("Auto-backup is off", a.backupLine.text.toString())
        logHours(a, "2")
        assertTrue(folder.list()!!.isEmpty())
    }

    @Test
    fun failedWriteIsShownAndTheLedgerStaysSaved() {
        val a = chooseFolder()
        // With the folder gone the backup write throws; the test expects a toast and the logged
        // hours still stored.
        folder.deleteRecursively()
        logHours(a, "3")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auto-backup failed"))
        assertTrue(snapshot().toString().contains("\"h\":3"))
    }
}
