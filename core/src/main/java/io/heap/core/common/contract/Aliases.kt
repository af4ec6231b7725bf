package io.heap.core.common.contract
