/*
 * Maps each server action to the text it carries in messages, held in value.
 */
package com.obledex.audience_sdk.socket

/**
 * Actions of the messages the audience server sends.
 */
enum class ResponseAction(val value: String) {
    SMINAPPLIST("sm-inapp-list"),
    SMINAPP("sm-inapp"),
    SMINAPPDELETE("sm-inapp-delete"),
    SMMISSIONSTATUS("sm-mission-status")
}
