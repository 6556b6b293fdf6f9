// Sample worker: answers each message with its double
onmessage = function (e)
{
  postMessage({ value: e.data.value * 2 });
};
