/*
 * Checks that when a method marked ExecuteOnClient throws on the client stub,
 * RemoteReferenceInvocationHandler lets that IllegalStateException reach the caller, even with a
 * running server at the given socket address.
 */
package com.solrotix.marcus.locator.remoting;

import com.solrotix.marcus.TestServer;

import org.junit.Test;

public class RemoteReferenceInvocationHandlerTest {

	public interface Named {
		String getName();
	}

	/** A client stub whose method, run on the client, fails. */
	public static class FailingStub implements Named {
		@ExecuteOnClient
		public String getName() {
			throw new IllegalStateException("no name here");
		}
	}

	@Test(expected = IllegalStateException.class)
	public void clientStubExceptionReachesTheCaller() throws Throwable {
		TestServer.start();
		new RemoteReferenceInvocationHandler("socket://127.0.0.1:14446", null, "key", new FailingStub())
				.invoke(null, Named.class.getMethod("getName"), null);
	}
}
