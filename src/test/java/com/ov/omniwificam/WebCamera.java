package com.ov.omniwificam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Test helper: the camera web stand-in (stubs/CameraWebServer.java) run as its own process on a
 * loopback address, serving a folder of its own.
 */
public final class WebCamera implements AutoCloseable {
	public final Path work;
	public final Path root;
	private final Path log;
	private final Process process;

	public WebCamera(String address) throws Exception {
		work = Files.createTempDirectory("webcamera");
		root = Files.createDirectories(work.resolve("sd"));
		log = work.resolve("server.log");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, new File("stubs/CameraWebServer.java").getAbsolutePath(),
				"--root", root.toString(), "--log", log.toString(), address)
				.directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(work.resolve("server.out").toFile()).start();
		long end = System.currentTimeMillis() + 30000;
		while (!Files.exists(log) || !Files.readString(log).contains("listening on")) {
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IOException("camera web stand-in did not start: " + Files.readString(work.resolve("server.out")));
			Thread.sleep(100);
		}
	}

	public List<String> log() throws IOException {
		return Files.readAllLines(log);
	}

	public Path file(String path, String text) throws IOException {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
