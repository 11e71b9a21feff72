/*
 * Stand-in for org.utils.core.dao.jpa.jse.JpaDaoImplJse (outside persistence library): the entity manager bound to the
 * current thread, which code running on pooled threads opens before its work and closes after it. No JPA provider is
 * part of this build, so the thread only carries the open entity manager's mark.
 */
package org.utils.core.dao.jpa.jse;

public class JpaDaoImplJse {

	private static final ThreadLocal<Boolean> ENTITY_MANAGER_CORRENTE = new ThreadLocal<Boolean>();

	public static void openCurrentEntityManager() {
		ENTITY_MANAGER_CORRENTE.set(Boolean.TRUE);
	}

	public static void closeCurrentEntityManager() {
		ENTITY_MANAGER_CORRENTE.remove();
	}
}
