// Stand-in for the platform's archive-database route scope: there is no archive database, so the scope does nothing.
package kd.bos.db.archive;

public class ArchiveRoute implements AutoCloseable {

	private ArchiveRoute() {
	}

	public static ArchiveRoute mapRoute(String routeKey, String archiveKey) {
		return new ArchiveRoute();
	}

	@Override
	public void close() {
	}
}
