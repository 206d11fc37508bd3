package app.settings;

/**
 * mimeTypes is a selector, not a count: 0 is images, 1 is skin archives, and anything else is
 * documents.
 */
public final class MimeTypePicker implements f3.a_2 {
    public final int mimeTypes;
    public final d.i_2 filePicker;

    public MimeTypePicker(d.i_2 filePicker, int mimeTypes) {
        this.mimeTypes = mimeTypes;
        this.filePicker = filePicker;
    }

    @Override
    public final Object invoke() {
        switch (this.mimeTypes) {
            case 0:
                {
                    // Every list also accepts application/octet-stream, so files reported only as
                    // generic binary still match.
                    String[] bgPicker = {"image/png", "image/jpeg", "image/webp", "application/octet-stream"};
                    filePicker.y(bgPicker);
                    return S2.E.a;
                }
            case 1:
                {
                    String[] skinPicker = {"application/zip", "application/octet-stream"};
                    filePicker.y(skinPicker);
                    return S2.E.a;
                }
            default:
                {
                    String[] docPicker = {"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "text/plain", "application/octet-stream"};
                    filePicker.y(docPicker);
                    return S2.E.a;
                }
        }
    }
}
