package com.xiaomi.channel.commonutils.logger;

/**
 * Stand-in for the push SDK's logger interface, which no registry serves: where the push
 * stand-in (com.xiaomi.mipush.sdk) writes what it does.
 */
public interface LoggerInterface {
    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
