package com.DORLARO.hourledger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.OutputStream

class AutoBackup(private val context: Context) {

    private val prefs = context.getSharedPreferences("hourledger", Context.MODE_PRIVATE)
    private val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    // The one chosen folder, or null if auto-backup is off / not set.
    fun getFolderUri(): Uri? = prefs.getString(KEY_FOLDER, null)?.let(Uri::parse)

    // Save a newly chosen folder, take the persistable grant, and let go of the old one.
    fun setFolder(uri: Uri) {
        val old = getFolderUri()
        // The new grant is taken before anything else changes, so if it throws, the saved folder
        // and the old grant are left as they were.
        context.contentResolver.takePersistableUriPermission(uri, flags)
        // Re-choosing the same folder must not release it, or the grant just taken would be
        // dropped.
        if (old != null && old != uri) {
            // Release failures are ignored because the old grant may already be gone.
            try { context.contentResolver.releasePersistableUriPermission(old, flags) } catch (_: Exception) {}
        }
        // The folder is saved only after its grant was taken.
        prefs.edit().putString(KEY_FOLDER, uri.toString()).apply()
    }

    // Remove auto-backup entirely: drop the saved folder and its persisted grant.
    fun clearFolder() {
        getFolderUri()?.let {
            try { context.contentResolver.releasePersistableUriPermission(it, flags) } catch (_: Exception) {}
        }
        // The saved folder is removed even if releasing the grant failed.
        prefs.edit().remove(KEY_FOLDER).apply()
    }

    // True only when a folder is saved AND the write grant still exists, so a saved URI alone
    // must not read as connected.
    fun hasAccess(): Boolean {
        val uri = getFolderUri() ?: return false
        return context.contentResolver.persistedUriPermissions.any {
            // A read-only grant does not count, since a backup needs to write.
            it.uri == uri && it.isWritePermission
        }
    }

    // Human-readable folder name for display, or "" when nothing is chosen. The URI from the
    // OpenDocumentTree picker is an opaque id like "primary:Documents/HourLedger", not a path.
    // Strip the volume prefix before the ':' to show a real folder name; fall back to the
    // provider's display name, then a generic label. Never shows the raw id.
    fun folderName(): String {
        val uri = getFolderUri() ?: return ""
        return try {
            val docId = DocumentsContract.getTreeDocumentId(uri)
            // For "primary:Documents/HourLedger" this gives "Documents/HourLedger". For "primary:"
            // it gives "", which means the volume root. An id with no ':' also gives "" and falls
            // through to the display-name query.
            val afterColon = docId.substringAfter(':', "")
            when {
                afterColon.isNotEmpty() -> afterColon
                docId.endsWith(":") -> "Phone storage"
                else -> {
                    val docUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId)
                    context.contentResolver.query(
                        docUri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
                    )?.use { cur ->
                        if (cur.moveToFirst()) cur.getString(0) else null
                    } ?: "Chosen folder"
                }
            }
        } catch (_: Exception) {
            "Chosen folder"
        }
    }

    // Write the ledger JSON straight into the chosen folder as the single latest file, then
    // prune any other hour-ledger-*.json files. Throws if no folder is chosen or the
    // write fails, so the caller can decide how to surface it.
    // `day` is unused: the folder keeps one reused file so it never fills with stale backups.
    fun write(json: String, day: String = "") {
        val folder = getFolderUri() ?: throw IllegalStateException("No folder chosen")
        val docId = DocumentsContract.getTreeDocumentId(folder)
        val dirUri = DocumentsContract.buildDocumentUriUsingTree(folder, docId)

        // Snapshot what's already in the folder so an existing LATEST is overwritten in place.
        val existing = listChildren(folder, docId)
        // The write comes before pruning, so a failed write throws before any older backup is
        // deleted.
        writeFile(folder, dirUri, existing, LATEST, json)

        // Delete our dated backups AND any duplicate copy of LATEST (e.g. one the provider
        // renamed on create), keeping only the current LATEST document. Never touches anything
        // else in the folder.
        val children = listChildren(folder, docId)
        val keeperId = children[LATEST]
        children.forEach { (name, id) ->
            if (id != keeperId && OURS_RE.matches(name)) {
                // A failed delete is ignored. A leftover old backup must not turn a successful
                // write into an error.
                try {
                    DocumentsContract.deleteDocument(
                        context.contentResolver,
                        DocumentsContract.buildDocumentUriUsingTree(folder, id)
                    )
                } catch (_: Exception) {}
            }
        }
    }

    // Map of filename -> document id for the direct children of the tree.
    private fun listChildren(tree: Uri, dirId: String): Map<String, String> {
        val out = HashMap<String, String>()
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId)
        context.contentResolver.query(
            childrenUri,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null,
        )?.use { cur ->
            while (cur.moveToNext()) {
                // Rows missing an id or a name are skipped.
                val id = cur.getString(0) ?: continue
                val name = cur.getString(1) ?: continue
                // If two children share a display name, the later row wins.
                out[name] = id
            }
        }
        return out
    }

    // Create the file if missing, otherwise overwrite it in place.
    private fun writeFile(tree: Uri, dirUri: Uri, existing: Map<String, String>, name: String, text: String) {
        val existingId = existing[name]
        val fileUri = if (existingId != null) {
            DocumentsContract.buildDocumentUriUsingTree(tree, existingId)
        } else {
            DocumentsContract.createDocument(context.contentResolver, dirUri, "application/json", name)
                ?: throw IllegalStateException("Couldn't create $name")
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        // "wt" truncates on write; fall back to "w" for providers that reject the mode string.
        val stream: OutputStream? =
            try { context.contentResolver.openOutputStream(fileUri, "wt") } catch (_: IllegalArgumentException) { null }
                ?: context.contentResolver.openOutputStream(fileUri, "w")
        // If neither mode yields a stream, the write fails loudly instead of silently doing
        // nothing.
        stream?.use { it.write(bytes) } ?: throw IllegalStateException("Couldn't open $name")
    }

    companion object {
        private const val KEY_FOLDER = "autoBackupFolder"
        // The ONE real backup file kept in the folder — reused every write, never a stack of
        // dated files.
        const val LATEST = "hour-ledger-latest.json"
        // Our backup files: the per-day names ("hour-ledger-YYYY-MM-DD.json") and LATEST,
        // including renamed copies. The current LATEST document itself is skipped by id in write.
        private val OURS_RE = Regex("hour-ledger-(latest|\\d{4}-\\d{2}-\\d{2})[^/]*\\.json", RegexOption.IGNORE_CASE)
    }
}
