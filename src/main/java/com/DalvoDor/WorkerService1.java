package com.DalvoDor;

public class WorkerService1 extends WorkerService {
}
