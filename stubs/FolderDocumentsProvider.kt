// Stand-in for the system's document storage behind the folder picker (ACTION_OPEN_DOCUMENT_TREE),
// which can't be had off a device: a DocumentsProvider backed by a real directory, with only what
// AutoBackup reaches (child listing, create, open for writing, delete, the tree checks). Built with
// the tests, not the app. Document ids read like the system's: "primary:" plus a path under root.
// Its shadow lets a plain query reach DocumentsProvider as it does on a device.
package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

class FolderDocumentsProvider : DocumentsProvider() {

    override fun onCreate() = true

    private fun file(documentId: String) = File(root, documentId.substringAfter(':'))

    private fun childId(parentId: String, name: String) = if (parentId.endsWith(":")) parentId + name else "$parentId/$name"

    /**
     * This returns no roots, whereas the system's storage provider lists its storage roots.
     */
    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = rows(projection, listOf(documentId))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        rows(projection, file(parentDocumentId).list().orEmpty().map { childId(parentDocumentId, it) })

    // A row a document, answering the id and display-name columns of the projection.
    private fun rows(projection: Array<out String>?, ids: List<String>): Cursor {
        // Only id and display name are filled here; columns the system's provider fills, such as
        // MIME type, flags and size, come back null.
        val cols = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        return MatrixCursor(cols).apply {
            for (id in ids) addRow(cols.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> id
                    Document.COLUMN_DISPLAY_NAME -> file(id).name
                    else -> null
                }
            })
        }
    }

    // DocumentsProvider asks this before acting on a document inside a granted tree.
    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith(childId(parentDocumentId, ""))

    override fun createDocument(parentDocumentId: String, mimeType: String?, displayName: String): String {
        // A taken name makes this throw, whereas the system's storage provider creates the file
        // under a unique name such as "x (1).json".
        if (!File(file(parentDocumentId), displayName).createNewFile()) throw FileNotFoundException("$displayName exists")
        return childId(parentDocumentId, displayName)
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun deleteDocument(documentId: String) {
        if (!file(documentId).delete()) throw FileNotFoundException(documentId)
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        // The directory that "primary:" stands for.
        lateinit var root: File
    }
}

// On a device ContentResolver.query reaches a provider's Bundle form; Robolectric's resolver calls
// the pre-O form, which DocumentsProvider refuses. This routes it the device's way.
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject private lateinit var real: DocumentsProvider

    @Implementation
    protected fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, null as Bundle?, null)
}
