package com.ralvevo.naroureader;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stub.service.ServiceStandIn;
import stub.site.NovelSite;

/**
 * Starts the novel site stand-in (port 443) and the service stand-in (port 8443) on a data folder
 * that the test writes with novel(...) and episode(...), and stops them after the test.
 */
public class StandIns extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public File data;
    private NovelSite site;
    private ServiceStandIn service;

    @Override
    protected void before() throws Throwable {
        folder.create();
        data = folder.newFolder("novels");
        site = NovelSite.start(data, 443);
        service = ServiceStandIn.start(data, 8443, "local-api-key", new File(System.getProperty("site.keystore")));
    }

    @Override
    protected void after() {
        site.stop();
        service.stop();
        folder.delete();
    }

    /** Writes a novel: its novel.properties lines (key=value) and one text per episode (title line, then the body). */
    public File novel(String ncode, String properties, String... episodes) throws IOException {
        File dir = new File(data, ncode);
        dir.mkdirs();
        Files.write(new File(dir, "novel.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        for (String episode : episodes) episode(ncode, episode);
        return dir;
    }

    /** The reports that the app posted to its maker's contact form (NovelSite.contacts). */
    public List<String> contacts() {
        return site.contacts;
    }

    /** Adds the next episode of a novel. */
    public void episode(String ncode, String text) throws IOException {
        File dir = new File(data, ncode);
        int n = 1;
        while (new File(dir, n + ".txt").exists()) n++;
        Files.write(new File(dir, n + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
