package app.transfer

/** A file transfer's state, as the copy callbacks mark it (MultiStepFunction kind 2: an I/O failure). */
class TransferState {
    @Volatile var ioFailed: Boolean = false
}
