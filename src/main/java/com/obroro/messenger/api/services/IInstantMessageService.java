/*
 * Declares the message operations the application calls: create, read, update and delete by id,
 * paged and unpaged listing, per-conversation reads and counts keyed by two user strings, and bulk
 * status changes that take a maximum id.
 */
package com.obroro.messenger.api.services;

import com.obroro.messenger.api.entities.JInstantMessage;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface IInstantMessageService {

	JInstantMessage create(final JInstantMessage o);

	Page<JInstantMessage> readAll(Pageable paging);

	Page<JInstantMessage> readByFilters(String search, PageRequest pageRequest);

	public Iterable<JInstantMessage> readAll();

	/**
	 * Paged by the caller's Pageable; in the implementation shown, a null user argument drops that
	 * filter and messages flagged as deleted are left out.
	 */
	public Page<JInstantMessage> readByUser(final String userA, final String userB, Pageable pageable);

	public Iterable<JInstantMessage> getLastMessagesByUser(final int amount, final String userA);

	public Iterable<JInstantMessage> getUnreadMessagesByUser(final String userA, final String userB);

	public Integer getCountMessagesByUser(final String userA, final String userB);

	public Integer getCountUnreadMessagesByUser(final String userA, final String userB);

	public Integer getCountUnreadChats(final String userA);

	public Optional<JInstantMessage> readById(final Long id);

	public JInstantMessage update(final JInstantMessage o);

	/**
	 * The mark and delete-all operations report failure by returning false instead of throwing.
	 */
	public Boolean markAsReceived(final Long maxId, final String userA, final String userB, final Long dateReceived);

	public Boolean markAsRead(final Long maxId, final String userA, final String userB, final Long dateRead);

	public Boolean markAllAsDeleted(final Long maxId, final String userA, final String userB);

	public void delete(final Long id);

	public Boolean deleteAll();

}
