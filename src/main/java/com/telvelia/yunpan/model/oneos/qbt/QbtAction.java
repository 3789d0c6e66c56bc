package com.telvelia.yunpan.model.oneos.qbt;

/**
 * Six task actions; the ALL and SHIFT variants are separate constants, not flags.
 */
public enum QbtAction {

    /**
     * pause
     */
    PAUSE,
    /**
     * pauseall
     */
    PAUSEALL,
    /**
     * resume
     */
    RESUME,
    /**
     * resumeall
     */
    RESUMEALL,
    /**
     * delete
     */
    DELETE,
    /**
     * delete shift
     */
    DELETESHIFT,
}
