/*
 * Actions that load a numbered page or reset paging.
 */
package com.melvinia.beacon.internal.store

internal sealed class PageRequest : Action() {
  class LoadPage(val page: Int) : PageRequest()
  object Reset : PageRequest()
}
