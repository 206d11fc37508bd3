package emotion

/** A bodily sign heard in the user's voice or named in the text; [human] completes "刚刚检测到用户…". */
enum class PhysicalSymptom(val human: String) {
    LABORED_BREATH("呼吸急促、喘不过气"),
    COUGH("在咳嗽"),
    SNEEZE("打喷嚏"),
    CRY("在哭"),
}
