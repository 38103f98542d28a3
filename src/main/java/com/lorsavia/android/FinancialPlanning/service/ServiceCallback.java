/*
 * WebService calls the finish or fail method on the main thread; LoginActivity calls the other two
 * on start and stop.
 */
package com.lorsavia.android.FinancialPlanning.service;

import com.lorsavia.webreader.view.data.response.WSBase;

public interface ServiceCallback {

    void didFinishServiceOperation(WSBase payload, int requestId);

    void didFailServiceOperation(WSBase payload, int requestId);

    void serviceConnected();

    void serviceDisconnected();
}
