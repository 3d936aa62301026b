package com.selletra.powerpanellibrary.model;

/**
 * The two constructors build different kinds of alarm. Use getKind to tell which fields are
 * meaningful.
 */
public class Alarm {
    private int code;
    private String text;
    private StatusLevel level;
    private LogType kind;
    private String source;
    private boolean flag;

    /**
     * Builds an event alarm. source stays null and flag stays false.
     */
    public Alarm(int code, String text, StatusLevel level) {
        this.code = code;
        this.text = text;
        this.level = level;
        this.kind = LogType.event;
    }

    /**
     * Builds an errorCode alarm with level hardware. code stays 0, so getCode does not identify
     * this kind.
     */
    public Alarm(String source, String text, boolean flag) {
        this.source = source;
        this.text = text;
        this.flag = flag;
        this.level = StatusLevel.hardware;
        this.kind = LogType.errorCode;
    }

    /**
     * Get the alarm source.
     *
     * @return alarm source.
     */
    public String getSource() {
        return this.source;
    }

    /**
     * Get the alarm text.
     *
     * @return alarm text.
     */
    public String getText() {
        return this.text;
    }

    /**
     * Get the alarm code.
     *
     * @return alarm code.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Get the alarm level.
     *
     * @return alarm level.
     */
    public StatusLevel getLevel() {
        return this.level;
    }

    /**
     * Get the alarm record type.
     *
     * @return alarm record type.
     */
    public LogType getKind() {
        return this.kind;
    }

    /**
     * Get the alarm flag.
     *
     * @return alarm flag.
     */
    public boolean isFlag() {
        return this.flag;
    }
}
