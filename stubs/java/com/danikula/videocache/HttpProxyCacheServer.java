// Stand-in for com.danikula.videocache.HttpProxyCacheServer (AndroidVideoCache, not served by any
// registry). It caches nothing: the proxy URL is the URL it is given and nothing is ever cached.
package com.danikula.videocache;

import android.content.Context;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;

public class HttpProxyCacheServer {

    private HttpProxyCacheServer() {
    }

    public boolean isCached(String url) {
        return false;
    }

    public String getProxyUrl(String url) {
        return url;
    }

    public void registerCacheListener(CacheListener cacheListener, String url) {
        // Nothing is cached, so the listener is never called.
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder maxCacheSize(long maxSize) {
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            return this;
        }

        public Builder cacheDirectory(File file) {
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer();
        }
    }
}
