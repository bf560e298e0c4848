package app.thumbnail;

interface CacheTarget {
}
