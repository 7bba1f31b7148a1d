/*
 * Implements the message service as a thin layer over the Spring Data repository, where most
 * methods forward one call and return its result. readByUser builds a JPA Criteria query at run
 * time, and getLastMessagesByUser feeds the result of a count query into a list query. The mark
 * and delete-all methods turn any repository exception into a false result.
 */
package com.obroro.messenger.api.services.impl;

import com.obroro.messenger.api.entities.JInstantMessage;
import com.obroro.messenger.api.repositories.IInstantMessageRepository;
import com.obroro.messenger.api.services.IInstantMessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class JInstantMessageServiceImpl implements IInstantMessageService {

	/**
	 * Injected by Spring; every method depends on it, so the class works only as a managed bean.
	 */
	@Autowired
	private IInstantMessageRepository instantMessageRepository;

	@Override
	public JInstantMessage create(final JInstantMessage o) {
		// Spring Data save inserts an entity it considers new and merges an existing one, so
		// create and update behave the same here.
		return instantMessageRepository.save(o);
	}

	@Override
	public Page<JInstantMessage> readAll(Pageable pageable) {
		return instantMessageRepository.findAll(pageable);
	}

	@Override
	public Page<JInstantMessage> readByFilters(String search, PageRequest pageRequest) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Iterable<JInstantMessage> readAll() {
		return instantMessageRepository.findAll();
	}

	@Override
	public Optional<JInstantMessage> readById(final Long id) {
		return instantMessageRepository.findById(id);
	}

	@Override
	public JInstantMessage update(final JInstantMessage o) {
		return instantMessageRepository.save(o);
	}

	@Override
	public void delete(final Long id) {
		instantMessageRepository.deleteById(id);
	}

	@Override
	public Page<JInstantMessage> readByUser(final String userA, final String userB, Pageable pageable) {
		return instantMessageRepository
				.findAll((Root<JInstantMessage> root, CriteriaQuery<?> cq, CriteriaBuilder cb) -> {
					final List<Predicate> predicates = new ArrayList<>();
					if (userA != null) {
						predicates.add(cb.like(root.get("userA"), userA));
					}
					if (userB != null) {
						predicates.add(cb.like(root.get("userB"), userB));
					}
					predicates.add(cb.isFalse(root.get("isDeleted")));
					// All predicates are joined with AND; the isDeleted one is always present, so
					// the array is never empty.
					return cb.and(predicates.toArray(new Predicate[0]));
				}, pageable);
	}

	@Override
	public Iterable<JInstantMessage> getUnreadMessagesByUser(final String userA, final String userB) {
		return instantMessageRepository.findUnreadMessagesByUser(userA, userB);
	}

	@Override
	public Iterable<JInstantMessage> getLastMessagesByUser(final int amount, final String userA) {
		// The count is read first and passed as the third argument of the list query, so the two
		// run as separate repository calls.
		int countLastMessagesByUser = this.instantMessageRepository.getCountLastMessagesByUser(userA);
		return this.instantMessageRepository.findLastMessagesByUser(amount, userA, countLastMessagesByUser);
	}

	@Override
	public Boolean markAsReceived(final Long maxId, final String userA, final String userB, final Long dateReceived) {
		try {
			this.instantMessageRepository.markAsReceived(maxId, userA, userB, dateReceived);
			return true;
		} catch (Exception e) {
			// Any exception, whatever its cause, is reported as false and not logged, so callers
			// cannot tell why the update failed.
			return false;
		}

	}

	@Override
	public Boolean markAsRead(final Long maxId, final String userA, final String userB, final Long dateRead) {
		try {
			this.instantMessageRepository.markAsRead(maxId, userA, userB, dateRead);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	@Override
	public Integer getCountUnreadMessagesByUser(final String userA, final String userB) {
		return this.instantMessageRepository.getCountUnreadMessagesByUser(userA, userB);
	}

	@Override
	public Integer getCountUnreadChats(final String userA) {
		return this.instantMessageRepository.getCountUnreadChats(userA);
	}

	@Override
	public Boolean markAllAsDeleted(Long maxId, String userA, String userB) {
		try {
			this.instantMessageRepository.markAllAsDeleted(maxId, userA, userB);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Boolean deleteAll() {
		try {
			this.instantMessageRepository.deleteAll();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Integer getCountMessagesByUser(final String userA, final String userB) {
		return this.instantMessageRepository.getCountMessagesByUser(userA, userB);
	}
}
