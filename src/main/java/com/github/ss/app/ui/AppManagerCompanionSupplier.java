/*
 * A no-argument Kotlin function whose invoke returns whatever AppManager.Companion.createDefault()
 * gives on that call.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function0;

/**
 * 调用 AppManager.Companion 的 Function0
 */
public final class AppManagerCompanionSupplier implements Function0 {
    public final Object invoke() {
        return AppManager.Companion.createDefault();
    }
}
