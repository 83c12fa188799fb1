/*
 * Stand-in (stubs/): the POS device's card payment app. Approves purchases and returns, reverses them
 * by RqUID (tech reversal) or by TrnRefId (customer reversal), closes the batch and initialises the
 * terminal, keeping a journal of its operations; each answer is computed from the request.
 */
package pos;

import android.os.Bundle;

import com.veldenia.zposextlib.ipc.OperationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public class CardApp extends StandInService {
    public static final String PACKAGE = "com.veldenia.zpos.card.standin";

    /** Approved operations of the open batch: opType, TrnRefId, RqUID, amount. */
    static final List<Object[]> journal = new ArrayList<>();

    @Override
    protected String packageName() {
        return PACKAGE;
    }

    @Override
    protected Bundle answer(OperationType opType, Bundle request) {
        if (opType == OperationType.GetAppInfo) {
            return appInfo();
        }
        double amount = request.getDouble("Amt");
        String rqUID = request.getString("RqUID");
        String trnRefId = request.getString("TrnRefId");
        String code = "00";
        String desc;
        switch (opType) {
            case MerchandisePurchase:
            case Return:
                if (amount <= 0 || rqUID == null) {
                    code = "30";
                    desc = "Format error: Amt and RqUID are required";
                    break;
                }
                CRC32 crc = new CRC32();
                crc.update(rqUID.getBytes());
                trnRefId = String.format(Locale.ROOT, "%012d", crc.getValue());
                journal.add(new Object[]{opType, trnRefId, rqUID, amount});
                desc = opType + " approved";
                break;
            case TechReversal:
            case CustomerReversal:
                Object[] original = find(opType == OperationType.TechReversal ? 2 : 1,
                        opType == OperationType.TechReversal ? rqUID : trnRefId);
                if (original == null) {
                    code = "25";
                    desc = "Original operation not found";
                    break;
                }
                journal.remove(original);
                trnRefId = (String) original[1];
                if (amount <= 0) {
                    amount = (double) original[3];
                }
                desc = opType + " of " + original[0] + " " + trnRefId;
                break;
            case BatchClose:
                double total = 0;
                for (Object[] op : journal) {
                    total += (op[0] == OperationType.Return ? -1 : 1) * (double) op[3];
                }
                desc = String.format(Locale.ROOT, "Batch closed: %d operations, total %.2f", journal.size(), total);
                journal.clear();
                break;
            case Init:
                desc = "Terminal " + Device.terminalId + " initialised";
                break;
            default:
                code = "12";
                desc = "Invalid transaction: " + opType;
        }
        StringBuilder check = new StringBuilder(opType.name()).append('\n');
        if (amount > 0) check.append(String.format(Locale.ROOT, "Amount: %.2f\n", amount));
        if (trnRefId != null) check.append("RRN: ").append(trnRefId).append('\n');
        if (rqUID != null) check.append("RqUID: ").append(rqUID).append('\n');
        check.append("Status: ").append(code);

        Bundle reply = new Bundle();
        reply.putString("StatusCode", code);
        reply.putString("StatusDesc", desc);
        reply.putString("TrnRefId", trnRefId == null ? "" : trnRefId);
        reply.putString("CATI", Device.terminalId);
        reply.putString("Check", check.toString());
        reply.putString("Bank", Device.bank);
        return reply;
    }

    private static Object[] find(int field, String value) {
        for (int i = journal.size() - 1; i >= 0; i--) {
            if (journal.get(i)[field].equals(value)) return journal.get(i);
        }
        return null;
    }
}
