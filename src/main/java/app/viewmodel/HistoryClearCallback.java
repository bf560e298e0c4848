/*
 * Marker interface with no methods, used to type the history-clearing listener.
 */
package app.viewmodel;

interface HistoryClearCallback {}
