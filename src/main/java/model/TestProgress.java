package model;

public final class TestProgress {
	private final int percent;

	public TestProgress(int percent) {
		this.percent = percent;
	}

	public final int getPercent() {
		return percent;
	}
}
