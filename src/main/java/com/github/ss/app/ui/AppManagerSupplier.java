/*
 * A no-argument Kotlin function bound to one AppManager that computes a value for it on demand,
 * picking one of two AppManager factories by a type code fixed at construction.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function0;

/**
 * 执行 AppManager 中方法的 Function0
 */
public final class AppManagerSupplier implements Function0 {
    public final AppManager manager;
    public final int type;

    public AppManagerSupplier(final AppManager appManager, final int i) {
        this.type = i;
        this.manager = appManager;
    }

    public final Object invoke() {

        // Only 0 selects createLazyValue; every other code uses createOtherLazyValue.
        switch (this.type) {
            case 0:
                return AppManager.createLazyValue(this.manager);
            default:
                return AppManager.createOtherLazyValue(this.manager);
        }
    }
}
