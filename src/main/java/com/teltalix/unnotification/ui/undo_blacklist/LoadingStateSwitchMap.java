/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.teltalix.unnotification.ui.undo_blacklist;

public final class LoadingStateSwitchMap {

}
