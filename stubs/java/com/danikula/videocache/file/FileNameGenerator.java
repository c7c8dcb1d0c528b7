// Stand-in for com.danikula.videocache.file.FileNameGenerator (AndroidVideoCache, not served by any registry).
package com.danikula.videocache.file;

public interface FileNameGenerator {
    String generate(String url);
}
