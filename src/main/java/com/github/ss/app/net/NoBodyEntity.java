package com.github.ss.app.net;

/**
 * 不含body的实体
 */

public class NoBodyEntity {
}
