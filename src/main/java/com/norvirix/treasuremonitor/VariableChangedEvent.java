/*
 * Bundles fifteen int values for delivery to a VariableListener. The constructor copies each
 * argument into the matching field in order. The fields are package-private and non-final, so code
 * in the same package can read or change them directly.
 */
package com.norvirix.treasuremonitor;

public class VariableChangedEvent {
    int mBobina1, mBobina2, mBobina3, mTensao1, mTensao2, mTensao3, mSensibilidade1;
    int mSensibilidade2, mSensibilidade3, mOffset, mPermitirPulsado, mfiltroSolo;
    int mBattery;
    int mInhibitSound;
    int mThreshold;

    /**
     * Argument order matches field order; swapping two ints still compiles, so callers must pass
     * them in exactly this sequence.
     */
    public VariableChangedEvent(int bobina1, int bobina2, int bobina3, int tensao1,
                                int tensao2, int tensao3, int sensibilidade1,
                                int sensibilidade2, int sensibilidade3,
                                int offset, int permitirPulsado, int filtroSolo,
                                int battery, int inhibitSound, int threshold) {
        mBobina1 = bobina1;
        mBobina2 = bobina2;
        mBobina3 = bobina3;
        mTensao1 = tensao1;
        mTensao2 = tensao2;
        mTensao3 = tensao3;
        mSensibilidade1 = sensibilidade1;
        mSensibilidade2 = sensibilidade2;
        mSensibilidade3 = sensibilidade3;
        mOffset = offset;
        mPermitirPulsado = permitirPulsado;
        mfiltroSolo = filtroSolo;
        mBattery = battery;
        mInhibitSound = inhibitSound;
        mThreshold = threshold;
    }
}
