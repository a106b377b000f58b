// Stand-in for the carrier pay SDK's purchase listener.
package com.libpay;

public interface SDKPayListener {
    void paySuccess(int payIdx);

    void payFail(int payIdx, int failCode);
}
