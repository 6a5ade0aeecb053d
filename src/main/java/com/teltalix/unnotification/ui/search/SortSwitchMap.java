/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package com.teltalix.unnotification.ui.search;

public final class SortSwitchMap {

}
