/*
 * Gives each operation a numeric code, running upward by one from 0x01 for OpenBatch to 0x2a for
 * Unknown, with no gaps or repeats between neighbouring constants.
 */
package com.veldenia.zposextlib.ipc

/**
 * value holds the numeric code; the enum itself has no lookup that maps a code back to its
 * constant.
 */
enum class OperationType(val value: Int) {
    OpenBatch          (0x01),
    CloseBatch         (0x02),
    Sale               (0x03),
    Refund             (0x04),
    Cancel             (0x05),
    Correction         (0x06),
    CashIn             (0x07),
    CashOut            (0x08),
    XReport            (0x09),
    PKSAvailable       (0x0a),
    AuthToken          (0x0b),
    AuthUser           (0x0c),
    Logoff             (0x0d),
    TokenInfo          (0x0e),
    FiscalerInfo       (0x0f),
    TimeSync           (0x10),
    ChangePIN          (0x11),
    CloseBatchReceiptCopy   (0x12),
    SaleReceiptCopy         (0x13),
    RefundReceiptCopy       (0x14),
    CancelReceiptCopy       (0x15),
    CorrectionReceiptCopy   (0x16),
    CashInReceiptCopy       (0x17),
    CashOutReceiptCopy      (0x18),
    PrintData               (0x19),
    GetDeviceSN             (0x1a),
    GetQRCode               (0x1b),
    Init                    (0x1c),
    /**
     * The hex digits switch to upper case here, but the sequence still steps by one, so 0x1c for
     * Init is followed by 0x1D.
     */
    MerchandisePurchase     (0x1D),
    CustomerReversal        (0x1E),
    Return                  (0x1F),
    TechReversal            (0x20),
    BatchClose              (0x21),
    GetTID                  (0x22),
    PrintInfoKeys           (0x23),
    EraseKeys               (0x24),
    LoadKeys                (0x25),
    ChangeXTMSParams        (0x26),
    PrintInfoApp            (0x27),
    GetDeviceName           (0x28),
    GetAppInfo              (0x29),
    /**
     * Unknown takes the highest code, 0x2a, one past GetAppInfo.
     */
    Unknown                 (0x2a)
}
