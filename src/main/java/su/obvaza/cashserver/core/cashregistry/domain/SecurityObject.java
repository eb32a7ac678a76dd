/*
 * Embeddable value naming a secured element by its string id, stored in column object_id; two
 * objects are equal when their ids are equal, two null ids included.
 */
package su.obvaza.cashserver.core.cashregistry.domain;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class SecurityObject {

	@Column(name = "object_id")
	private String id;

	protected SecurityObject() {
	}

	public SecurityObject(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SecurityObject && Objects.equals(id, ((SecurityObject) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
