/*
 * Opens a file picker whose MIME filter is chosen by an int. Value 0 asks for PNG, JPEG or WebP
 * images, 1 asks for ZIP archives, and any other value asks for Word .docx or plain text. Every
 * filter also includes application/octet-stream, so files with no recognised type can still be
 * picked.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class MimeTypePicker implements Function0 {
    /**
     * Despite its name, this field is only a selector among the three filters; it holds no MIME
     * strings.
     */
    public final int mimeTypes;
    public final androidx.activity.result.ActivityResultLauncher<String[]> filePicker;

    public MimeTypePicker(androidx.activity.result.ActivityResultLauncher<String[]> filePicker, int mimeTypes) {
        this.mimeTypes = mimeTypes;
        this.filePicker = filePicker;
    }

    @Override
    public final Object invoke() {
        switch (this.mimeTypes) {
            case 0:
                {
                    String[] bgPicker = {"image/png", "image/jpeg", "image/webp", "application/octet-stream"};
                    // A new array is built on each call and passed to the launcher. The picker
                    // result goes to whatever callback was registered with filePicker, not back to
                    // this method.
                    filePicker.launch(bgPicker);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    String[] skinPicker = {"application/zip", "application/octet-stream"};
                    filePicker.launch(skinPicker);
                    return Unit.INSTANCE;
                }
            // The default covers 2 and any other value, so an unknown selector opens the document
            // filter, not the image filter.
            default:
                {
                    String[] docPicker = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "text/plain", "application/octet-stream"};
                    filePicker.launch(docPicker);
                    return Unit.INSTANCE;
                }
        }
    }
}
