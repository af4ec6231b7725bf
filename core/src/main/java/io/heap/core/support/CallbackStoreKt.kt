package io.heap.core.support
