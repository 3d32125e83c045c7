package com.ov.omniwificam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Test helper: the camera web stand-in (stubs/CameraWebServer.java) run as its own process on a
 * loopback address, serving a folder of its own.
 */
public final class WebCamera extends ExternalResource {
	private final String address;
	public Path work;
	public Path root;
	private Path log;
	private Process process;

	/** Use it as a class rule: it starts before the test class and stops after it. */
	public WebCamera(String address) {
		this.address = address;
	}

	@Override
	protected void before() throws Exception {
		work = Files.createTempDirectory("webcamera");
		root = Files.createDirectories(work.resolve("sd"));
		log = work.resolve("server.log");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The script path is made absolute because it is relative to the test's working folder,
		// while the child runs in work, where it also writes firmware.bin.
		process = new ProcessBuilder(java, new File("stubs/CameraWebServer.java").getAbsolutePath(),
				"--root", root.toString(), "--log", log.toString(), address)
				.directory(work.toFile()).redirectErrorStream(true)
				.redirectOutput(work.resolve("server.out").toFile()).start();
		// Polls every 100 ms for up to 30 s; a child that dies or never logs its listening line
		// fails the rule with its captured output.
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
	protected void after() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
