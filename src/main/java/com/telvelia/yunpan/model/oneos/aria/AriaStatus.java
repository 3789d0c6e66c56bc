package com.telvelia.yunpan.model.oneos.aria;

/**
 * The answer of aria2.tellStatus: one task with its files, the same keys as a listed task.
 */
public class AriaStatus extends AriaInfo {
}
