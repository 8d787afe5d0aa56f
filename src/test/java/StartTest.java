import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void start() throws Exception {
		Phone p = new Phone();
		assertTrue(p.rp.bstart);
		assertNull(p.rp.filename);
		assertTrue(new java.io.File(Phone.disk, "a/ReadPlay.idx").length() >= 72);
		Phone.put("a/book.txt", "hello world".getBytes());
		p.keys(ReadPlay.K_SOFT_RIGHT, ReadPlay.K_FIRE);
		assertNotNull(p.rp.filelist);
	}
}
