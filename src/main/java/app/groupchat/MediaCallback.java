/*
 * Empty type by which ThumbnailTask holds its MediaListAdapter target.
 */
package app.groupchat;

interface MediaCallback {
}
