/*
 * Binds a ServerListActivity to a one-argument Kotlin function so ConsumerDispatcher codes 2 and 3
 * can hand it a server list response or an error.
 */
package com.github.ss.app.ui;

import kotlin.jvm.functions.Function1;

/**
 * ServerListActivity 中订阅成功或者错误时执行的 Function1
 */
public final class ServerListFunction implements Function1 {
    public final int type;
    public final ServerListActivity activity;

    public ServerListFunction(final ServerListActivity serverListActivity, final int i) {
        this.type = i;
        this.activity = serverListActivity;
    }

    public final Object invoke(final Object p) {

        // 0 takes the response String; any other code a Throwable.
        switch (this.type) {
            case 0:
                return ServerListActivity.handleServerListResponse(this.activity, (String) p);
            default:
                return ServerListActivity.onServerListError(this.activity, (Throwable) p);
        }
    }
}
