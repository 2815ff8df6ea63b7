package com.pelmelin.support.log;

/**
 * Hands each message to the configured LogConfig while it is enabled.
 */
class LogImpl implements Logger {

    private LogConfig config;

    @Override
    public void setConfig(LogConfig config) {
        this.config = config;
    }

    @Override
    public void log(Object source, String msg) {
        if (config != null && config.isEnabled()) {
            config.print(0, source == null ? null : source.getClass(), config.getTag(), msg);
        }
    }
}
