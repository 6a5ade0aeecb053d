/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.teltalix.unnotification.ui.settings;

public final class RetentionSwitchMap {

}
