/*
 * Marker interface with no members; the presenter implements it and ProcessMessagesTask holds the
 * presenter through it.
 */
package com.garvirio.mvp_Improved.history;

interface ContactHistoryMarker
{
}
